package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import nonlinearity.Nonlinearity;

/** A layer which applies an element-wise nonlinearity to a Tensor */
public class ConvNonlinLayer implements TensorLayer {

	private Nonlinearity nonlin;

	public ConvNonlinLayer(Nonlinearity nonlin) {
		this.nonlin = nonlin;
	}

	/** Returns a Tensor with this layer's Nonlinearity applied to it */
	@Override
	public Tensor forward(Tensor t, Graph g) throws Exception {
		// Output has the same shape as the input, one depth slice at a time.
		Tensor toReturn = new Tensor(t.getWidth(), t.getHeight(), t.getDepth());

		for (int i = 0; i < t.getDepth(); i++) {
			toReturn.setMatrixAt(i, g.nonlin(nonlin, t.getMatrixAt(i)));
		}

		return toReturn;
	}

	@Override
	public void resetState() {
		// Pass
	}

	@Override
	public List<Matrix> getParameters() {
		// Null means the layer has no parameters, and ConvNet.getParameters skips it.
		return null;
	}

	/**
	 * Nothing is written, so this layer adds no bytes to a saved stream.
	 */
	@Override
	public void saveState(FileOutputStream fos) throws Exception {
		// Pass
	}

	@Override
	public void loadState(FileInputStream fis) throws Exception {
		// Pass
	}
}
