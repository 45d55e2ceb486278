/*
 * Applies one dense layer, f(W x + b), with W of shape output x input and a zeroed bias column.
 * forward records three graph steps (mul, add, nonlin); the layer keeps no state between calls, so
 * resetState does nothing.
 */
package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import matrix.Matrix;

import nonlinearity.Nonlinearity;

/** f(W x + b) */
public class FeedForwardLayer implements Model {

	private Matrix W;
	private Matrix b;
	private Nonlinearity f;

	public FeedForwardLayer(int inputDimension, int outputDimension, Nonlinearity f, double initParamsStdDev, Random rng) {
		W = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		b = new Matrix(outputDimension);
		this.f = f;
	}

	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		return g.nonlin(f, g.add(g.mul(W, input), b));
	}

	@Override
	public void resetState() {
	}

	@Override
	public List<Matrix> getParameters() {
		// W then b is the order saveState writes and loadState expects.
		return Arrays.asList(W, b);
	}

	@Override
	public void saveState(FileOutputStream fos) throws Exception {
		NeuralNetwork.saveParameters(getParameters(), fos);
	}

	@Override
	public void loadState(FileInputStream fis) throws Exception {
		NeuralNetwork.loadParameters(getParameters(), fis);
	}
}
