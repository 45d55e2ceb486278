/*
 * Runs a gated recurrent cell, one step per forward call. Update and reset gates come from the
 * input and the previous context; the candidate sees the context scaled by the reset gate, and the
 * new context blends old context and candidate by the update gate. Each new context is a graph
 * output built from the old one, so one backward carries gradients across every step that graph
 * recorded.
 */
package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import matrix.Matrix;

import nonlinearity.SigmoidUnit;
import nonlinearity.TanhUnit;

/**
 * A gated recurrent unit whose hidden state carries across forward calls until resetState.
 */
public class GruLayer implements Model {

	private int outputDimension;
	private Matrix Wzx, Wzh, bz;
	private Matrix Wrx, Wrh, br;
	private Matrix Whx, Whh, bh;
	private Matrix context;
	private SigmoidUnit sigmoid = new SigmoidUnit();
	private TanhUnit tanh = new TanhUnit();

	public GruLayer(int inputDimension, int outputDimension, double initParamsStdDev, Random rng) {
		this.outputDimension = outputDimension;
		Wzx = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Wzh = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bz = new Matrix(outputDimension);
		Wrx = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Wrh = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		br = new Matrix(outputDimension);
		Whx = Matrix.rand(outputDimension, inputDimension, initParamsStdDev, rng);
		Whh = Matrix.rand(outputDimension, outputDimension, initParamsStdDev, rng);
		bh = new Matrix(outputDimension);
		// Sets the zero context so forward can run at once.
		resetState();
	}

	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		Matrix update = LstmLayer.gate(g, sigmoid, Wzx, input, Wzh, context, bz);
		Matrix reset = LstmLayer.gate(g, sigmoid, Wrx, input, Wrh, context, br);
		Matrix candidate = LstmLayer.gate(g, tanh, Whx, input, Whh, g.elmul(reset, context), bh);

		// Per element, an update value of 0.2 keeps 80% of the old context and takes 20% of the
		// candidate.
		context = g.add(g.elmul(g.oneMinus(update), context), g.elmul(update, candidate));
		// The same Matrix is returned and kept, so the next layer's gradient and the next step's
		// both add into its dw.
		return context;
	}

	@Override
	public void resetState() {
		context = new Matrix(outputDimension);
	}

	@Override
	public List<Matrix> getParameters() {
		return Arrays.asList(Wzx, Wzh, bz, Wrx, Wrh, br, Whx, Whh, bh);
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
