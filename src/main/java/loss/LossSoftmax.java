/*
 * Scores raw model outputs by softmax cross-entropy and supplies the matching gradient, plus
 * static helpers used for sampling and perplexity reports. getSoftmaxProbs turns scores into
 * probabilities, and measure, backward and calculateMedianPerplexity all build on it.
 */
package loss;

import autodiff.Graph;

import datastructs.DataSequence;
import datastructs.DataStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import matrix.Matrix;

import model.Model;

/** Cross-entropy of the softmax of the predicted scores against a one-hot target */
public class LossSoftmax implements Loss{
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public double measure(Matrix predicted, Matrix target) throws Exception{
		return crossEntropy(getSoftmaxProbs(predicted, 1.0), target);
	}
	
	@Override
	public void backward(Matrix predicted, Matrix target) throws Exception{
		Matrix probs = getSoftmaxProbs(predicted, 1.0);
		for(int i = 0;i < probs.w.length;i++){
			// For a target summing to 1, softmax with cross-entropy has gradient probs - target:
			// probs [0.27, 0.73] with target [0, 1] add 0.27 and -0.27.
			predicted.dw[i] += probs.w[i] - target.w[i];
		}
	}
	
	public static Matrix getSoftmaxProbs(Matrix logprobs, double temperature){
		Matrix probs = new Matrix(logprobs.w.length);
		// Subtracting the maximum leaves the result unchanged but keeps exp from overflowing:
		// scores [1, 2] at temperature 1 give exp(-1) and exp(0), so 0.27 and 0.73. A temperature
		// below 1 sharpens the distribution, above 1 flattens it.
		double max = Double.NEGATIVE_INFINITY;
		for(double d : logprobs.w){
			max = Math.max(max, d);
		}
		double sum = 0;
		for(int i = 0;i < logprobs.w.length;i++){
			probs.w[i] = Math.exp((logprobs.w[i] - max) / temperature);
			sum += probs.w[i];
		}
		for(int i = 0;i < probs.w.length;i++){
			probs.w[i] /= sum;
		}
		return probs;
	}
	
	/**
	 * Each sequence's perplexity is 2 to its mean cross-entropy in bits per step, run forward from a
	 * reset state without backprop.
	 */
	public static double calculateMedianPerplexity(Model model, List<DataSequence> sequences) throws Exception{
		List<Double> perplexities = new ArrayList<Double>();
		for(DataSequence seq : sequences){
			model.resetState();
			Graph g = new Graph(false);
			double bits = 0;
			int steps = 0;
			for(DataStep step : seq.steps){
				Matrix probs = getSoftmaxProbs(model.forward(step.input, g), 1.0);
				if(step.targetOutput != null){
					// Dividing by ln 2 turns nats into bits; a target probability of 0.5 at every
					// step gives 1 bit per step and a perplexity of 2.
					bits += crossEntropy(probs, step.targetOutput) / Math.log(2);
					steps++;
				}
			}
			perplexities.add(Math.pow(2, bits / steps));
		}
		Collections.sort(perplexities);
		// For 4 sequences the median averages sorted entries 1 and 2; for 3 it is entry 1.
		int middle = perplexities.size() / 2;
		if(perplexities.size() % 2 == 0){
			return (perplexities.get(middle - 1) + perplexities.get(middle)) / 2;
		}
		return perplexities.get(middle);
	}
	
	private static double crossEntropy(Matrix probs, Matrix target){
		double sum = 0;
		for(int i = 0;i < target.w.length;i++){
			// Zero targets are skipped so 0 * log(0) never yields NaN; for a one-hot target the
			// sum is minus the log of the target's probability.
			if(target.w[i] != 0){
				sum -= target.w[i] * Math.log(probs.w[i]);
			}
		}
		return sum;
	}
}
