/*
 * Applies RMSProp with gradient clipping and a small weight decay to each parameter matrix of a
 * NeuralNetwork or ConvNet, in place. Constructor arguments that are not given keep the field
 * defaults: epsilon 1e-8 and clip 5, with decay 0.999 in the no-argument form.
 */
package trainer;

import matrix.Matrix;

import model.ConvNet;
import model.NeuralNetwork;

import zenneLio.lstmStuff.gpu.GPUUtils;

public class RMSProp extends TrainingMethod{

	private double smoothEpsilon = 1e-8;
	private double gradientClipValue = 5;
	private double decayRate;
	private final double regularization = 1e-6;

	public RMSProp(double decayRate, double gradientClipValue, double smoothEpsilon){
		this.decayRate = decayRate;
		this.gradientClipValue = gradientClipValue;
		this.smoothEpsilon = smoothEpsilon;
	}

	public RMSProp(double decayRate, double gradientClipValue){
		this.decayRate = decayRate;
		this.gradientClipValue = gradientClipValue;
	}

	public RMSProp(double decayRate) {
		this.decayRate = decayRate;
	}

	public RMSProp() {
		this.decayRate = .999;
	}

	public void updateParameters(NeuralNetwork network, double learningRate, int batchSize, GPUUtils gpu) throws Exception{
		// perform parameter update with RMSProp rule

		for(Matrix m:network.getParameters()){

			for(int i=0;i<m.w.length;i++){
				double mdwi = m.dw[i];
				// The cache is updated with the unclipped gradient; clipping only bounds the step.
				// With decay 0.999, cache 0 and dw 10, the cache becomes 0.1.
				m.stepCache[i] = m.stepCache[i] * decayRate + (1.0 - decayRate) * mdwi * mdwi;

				//gradient clipping
				if(mdwi > gradientClipValue){
					mdwi = gradientClipValue;
				}
				if(mdwi < -gradientClipValue){
					mdwi = -gradientClipValue;
				}

				// The step is learningRate times the clipped gradient over the root of the cache,
				// minus 1e-6 times the weight. Continuing the example, the clipped 5 over about
				// 0.316 gives roughly 15.8 times learningRate.
				m.w[i] += ( (-learningRate * mdwi / Math.sqrt(m.stepCache[i] + smoothEpsilon)) - (regularization * m.w[i]));
				m.dw[i] = 0; // reset gradients for next iteration
			}
		}
	}

	/**
	 * Same rule as the NeuralNetwork overload.
	 */
	public void updateParameters(ConvNet network, double learningRate, int batchSize, GPUUtils gpu) throws Exception{
		// perform parameter update with RMSProp rule

		for(Matrix m:network.getParameters()){

			for(int i=0;i<m.w.length;i++){
				double mdwi = m.dw[i];
				m.stepCache[i] = m.stepCache[i] * decayRate + (1.0 - decayRate) * mdwi * mdwi;

				//gradient clipping
				if(mdwi > gradientClipValue){
					mdwi = gradientClipValue;
				}
				if(mdwi < -gradientClipValue){
					mdwi = -gradientClipValue;
				}

				m.w[i] += ( (-learningRate * mdwi / Math.sqrt(m.stepCache[i] + smoothEpsilon)) - (regularization * m.w[i]));
				m.dw[i] = 0; // reset gradients for next iteration
			}
		}
	}
}
