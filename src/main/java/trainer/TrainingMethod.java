/*
 * Defines the parameter-update contract for both network kinds; implementations receive the
 * learning rate, a batch size and an optional GPU helper.
 */
package trainer;

import model.ConvNet;
import model.NeuralNetwork;

import zenneLio.lstmStuff.gpu.GPUUtils;

public abstract class TrainingMethod {
	public abstract void updateParameters(NeuralNetwork network, double learningRate, int batchSize, GPUUtils gpu) throws Exception;
	
	public abstract void updateParameters(ConvNet network, double learningRate, int batchSize, GPUUtils gpu) throws Exception;
}
