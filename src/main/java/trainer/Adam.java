/*
 * Applies the Adam rule to each parameter matrix of a NeuralNetwork or ConvNet, on the GPU helper
 * when one is given and in place on the CPU otherwise. Each matrix's stepCache must hold 2n
 * entries for n weights: first moments in the lower half and second moments in the upper half.
 */
package trainer;

import matrix.Matrix;

import model.ConvNet;
import model.NeuralNetwork;

import zenneLio.lstmStuff.gpu.GPUUtils;

public class Adam extends TrainingMethod{

	private double decayRateB1;
	private double decayRateB2;
	private final double epsilon;

	public Adam(double decayRateB1, double decayRateB2, double epsilon){
		this.decayRateB1 = decayRateB1;
		this.decayRateB2 = decayRateB2;
		this.epsilon = epsilon;
	}

	public void updateParameters(NeuralNetwork network, double learningRate, int batchSize, GPUUtils gpu) throws Exception{
		// perform parameter update with Adam rule

		if(gpu != null){
			for(Matrix m:network.getParameters()){

				// The returned matrix's arrays replace the parameter's own, so later code sees the
				// GPU results.
				Matrix updated = gpu.adam(m, decayRateB1, decayRateB2, network.t, learningRate, epsilon);
				m.w = updated.w;
				m.stepCache = updated.stepCache;
				m.dw = updated.dw;
			}
		}else{

			for(Matrix m:network.getParameters()){

				for(int i=0;i<m.w.length;i++){

					// The per-step decay factor is beta*(1-beta^(t-1))/(1-beta^t), so network.t
					// must be at least 1, since t = 0 makes the denominator zero. At t = 1 the
					// factor is 0, so the moments become dw and dw squared; at t = 2 with beta 0.9
					// it is 0.09/0.19, about 0.474.
					double decayB1_fixed = (decayRateB1)*(1 - Math.pow(decayRateB1,network.t - 1))/(1 - Math.pow(decayRateB1, network.t));
					double decayB2_fixed = (decayRateB2)*(1 - Math.pow(decayRateB2, network.t - 1))/(1 - Math.pow(decayRateB2, network.t));

					//Update first and second moment
					m.stepCache[i] = decayB1_fixed * m.stepCache[i] + (1.0 - decayB1_fixed)*m.dw[i];
					m.stepCache[i + m.w.length] = decayB2_fixed * m.stepCache[i + m.w.length] + (1.0 - decayB2_fixed)*(m.dw[i] * m.dw[i]);

					// Epsilon sits inside the square root, guarding against a zero second moment.
					m.w[i] += -learningRate * m.stepCache[i] / Math.sqrt(m.stepCache[i+m.w.length] + epsilon); // update

					m.dw[i] = 0; // reset gradients for next iteration
				}
			}
		}

	}


	/**
	 * Same as the NeuralNetwork overload, applied to the ConvNet's parameters.
	 */
	public void updateParameters(ConvNet network, double learningRate, int batchSize, GPUUtils gpu) throws Exception{
		// perform parameter update with Adam rule

		if(gpu != null){
			for(Matrix m:network.getParameters()){

				Matrix updated = gpu.adam(m, decayRateB1, decayRateB2, network.t, learningRate, epsilon);
				m.w = updated.w;
				m.stepCache = updated.stepCache;
				m.dw = updated.dw;
			}
		}else{

			for(Matrix m:network.getParameters()){

				for(int i=0;i<m.w.length;i++){

					double decayB1_fixed = (decayRateB1)*(1 - Math.pow(decayRateB1,network.t - 1))/(1 - Math.pow(decayRateB1, network.t));
					double decayB2_fixed = (decayRateB2)*(1 - Math.pow(decayRateB2, network.t - 1))/(1 - Math.pow(decayRateB2, network.t));

					//Update first and second moment
					m.stepCache[i] = decayB1_fixed * m.stepCache[i] + (1.0 - decayB1_fixed)*m.dw[i];
					m.stepCache[i + m.w.length] = decayB2_fixed * m.stepCache[i + m.w.length] + (1.0 - decayB2_fixed)*(m.dw[i] * m.dw[i]);

					m.w[i] += -learningRate * m.stepCache[i] / Math.sqrt(m.stepCache[i+m.w.length] + epsilon); // update

					m.dw[i] = 0; // reset gradients for next iteration
				}
			}
		}

	}

}
