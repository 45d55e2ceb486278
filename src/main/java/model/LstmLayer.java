/*
 * Runs an LSTM cell, one step per forward call, carrying hidden and cell state between calls. Four
 * gates read the input and the previous hidden state; the cell state keeps what the forget gate
 * passes and adds the input-gated write, and the output gate scales tanh of that cell state into
 * the new hidden state. Every step goes through the Graph, so one backward reaches across all the
 * time steps it recorded; the static gate helper is shared with GruLayer.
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
import nonlinearity.SigmoidUnit;
import nonlinearity.TanhUnit;

/**
 * An LSTM cell whose hidden and cell state carry across forward calls until resetState.
 */
public class LstmLayer implements Model {

	private int outputDimension;
	private Matrix Wix, Wih, bi;
	private Matrix Wfx, Wfh, bf;
	private Matrix Wox, Woh, bo;
	private Matrix Wcx, Wch, bc;
	private Matrix hiddenContext;
	private Matrix cellContext;
	private SigmoidUnit sigmoid = new SigmoidUnit();
	private TanhUnit tanh = new TanhUnit();

	public LstmLayer(int inputDimension, int outputDimension, double initParamsStdDev, Random rng) {
		this.outputDimension = outputDimension;
		Wix = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Wih = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bi = new Matrix(outputDimension);
		Wfx = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Wfh = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bf = new Matrix(outputDimension);
		Wox = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Woh = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bo = new Matrix(outputDimension);
		Wcx = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Wch = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bc = new Matrix(outputDimension);
		// Both states start as zero columns.
		resetState();
	}

	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		Matrix inputGate = gate(g, sigmoid, Wix, input, Wih, hiddenContext, bi);
		Matrix forgetGate = gate(g, sigmoid, Wfx, input, Wfh, hiddenContext, bf);
		Matrix outputGate = gate(g, sigmoid, Wox, input, Woh, hiddenContext, bo);
		Matrix cellWrite = gate(g, tanh, Wcx, input, Wch, hiddenContext, bc);

		// Per element, forget 0.9 and input 0.1 keep 90% of the old cell value and add 10% of the
		// write.
		cellContext = g.add(g.elmul(forgetGate, cellContext), g.elmul(inputGate, cellWrite));
		hiddenContext = g.elmul(outputGate, g.nonlin(tanh, cellContext));
		return hiddenContext;
	}

	/** f(Wx x + Wh h + b), the gate shared by the recurrent layers */
	static Matrix gate(Graph g, Nonlinearity f, Matrix Wx, Matrix x, Matrix Wh, Matrix h, Matrix b) throws Exception {
		// With backprop on, each call records five graph steps: two products, two sums and the
		// nonlinearity.
		return g.nonlin(f, g.add(g.add(g.mul(Wx, x), g.mul(Wh, h)), b));
	}

	@Override
	public void resetState() {
		hiddenContext = new Matrix(outputDimension);
		cellContext = new Matrix(outputDimension);
	}

	@Override
	public List<Matrix> getParameters() {
		// This order fixes the layout of the saved bytes, so reordering it breaks loading of files
		// already written.
		return Arrays.asList(Wix, Wih, bi, Wfx, Wfh, bf, Wox, Woh, bo, Wcx, Wch, bc);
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
