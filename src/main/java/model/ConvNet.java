package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import zenneLio.utils.math.ByteConverters;

/** A basic convolutional neural network */
public class ConvNet implements TensorLayer {

	private List<TensorLayer> layers = new ArrayList<TensorLayer>();

	private NeuralNetwork fullyConnected = null;

	/**
	 * Written first by saveState and restored first by loadState.
	 */
	public int t = 0;

	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		Tensor prev = input;

		for (TensorLayer l : layers) {
			prev = l.forward(prev, g);
		}

		// The fully connected part runs only when the last tensor has depth 1. Otherwise the
		// tensor is returned and that part is skipped.
		if (fullyConnected != null && prev.getDepth() == 1) {
			Matrix out = fullyConnected.forward(prev.getMatrixAt(0), g);
			// Tensor takes width, height and depth, hence cols before rows.
			Tensor toReturn = new Tensor(out.cols, out.rows, 1);

			toReturn.setMatrixAt(0, out);
			return toReturn;
		} else {
			return prev;
		}
	}

	/** Adds a TensorLayer to the network */
	public void addLayer(TensorLayer layer) {
		layers.add(layer);
	}

	/** Returns the TensorLayer at an index */
	public TensorLayer getLayer(int indx) {
		return layers.get(indx);
	}

	/** Sets the TensorLayer at an index */
	public void setLayer(int indx, TensorLayer layer) {
		layers.set(indx, layer);
	}

	/** Returns the number of TensorLayer objects */
	public int getLayerCount() {
		return layers.size();
	}

	/** Removes the TensorLayer at an index */
	public void removeLayer(int indx) {
		layers.remove(indx);
	}

	/** Returns the {@code List} of {@code TensorLayer} objects */
	public synchronized List<TensorLayer> getLayers() {
		return layers;
	}

	/** Sets the fully connected neural network component of this ConvNet */
	public void setFullyConnected(NeuralNetwork nn) {
		fullyConnected = nn;
	}

	/** Returns the fully connected neural network component of this ConvNet */
	public synchronized NeuralNetwork getFullyConnected() {
		return fullyConnected;
	}

	@Override
	public void resetState() {
		for (TensorLayer l : layers) {
			l.resetState();
		}

		if (fullyConnected != null) {
			fullyConnected.resetState();
		}
	}

	/**
	 * Clears the step caches of this ConvNet
	 */
	public void resetCache() {
		for (Matrix m : getParameters()) {
			// Each new cache has the same length as the matrix's w.
			m.stepCache = new double[m.w.length];
		}
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> toReturn = new ArrayList<Matrix>();

		for (TensorLayer l : layers) {
			List<Matrix> params = l.getParameters();
			if (params != null) {
				toReturn.addAll(params);
			}
		}

		if (fullyConnected != null) {
			toReturn.addAll(fullyConnected.getParameters());
		}

		return toReturn;
	}

	@Override
	public void saveState(FileOutputStream fos) throws Exception {
		fos.write(ByteConverters.intToBytes(t));

		for (TensorLayer tl : layers) {
			tl.saveState(fos);
		}

		// One flag byte, 1 or 0, records whether the fully connected state follows.
		fos.write(fullyConnected != null ? 1 : 0);
		if (fullyConnected != null) {
			fullyConnected.saveState(fos);
		}
	}

	@Override
	public void loadState(FileInputStream fis) throws Exception {
		byte[] intBuffer = new byte[4];
		fis.read(intBuffer);
		t = ByteConverters.bytesToInt(intBuffer);

		// No layers are created here. The list must already hold the same layers, in the same
		// order, as when the state was saved.
		for (TensorLayer tl : layers) {
			tl.loadState(fis);
		}

		// fullyConnected must already be set whenever the flag byte is 1.
		if (fis.read() == 1) {
			fullyConnected.loadState(fis);
		}
	}

}
