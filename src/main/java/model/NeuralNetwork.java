/*
 * Chains layers: forward passes each layer's output to the next, and resetState, getParameters and
 * the state methods visit the layers in the same list order. Saved state is t followed by each
 * layer's own bytes, so a file only loads into a network built with the same layers in the same
 * order.
 */
package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;

import zenneLio.utils.math.ByteConverters;

/** A stack of layers run in order */
public class NeuralNetwork implements Model {

	private List<Model> layers;

	/** The time step, read by Adam's bias correction */
	public int t = 0;

	public NeuralNetwork(List<Model> layers) {
		this.layers = layers;
	}

	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		Matrix prev = input;
		for (Model layer : layers) {
			// Every layer records into the same Graph, so one backward reaches all of them.
			prev = layer.forward(prev, g);
		}
		return prev;
	}

	@Override
	public void resetState() {
		for (Model layer : layers) {
			layer.resetState();
		}
	}

	@Override
	public List<Matrix> getParameters() {
		List<Matrix> result = new ArrayList<Matrix>();
		for (Model layer : layers) {
			result.addAll(layer.getParameters());
		}
		return result;
	}

	/**
	 * Writes t, then each layer's state in order. loadState reads them into the layers this
	 * network already holds.
	 */
	@Override
	public void saveState(FileOutputStream fos) throws Exception {
		fos.write(ByteConverters.intToBytes(t));
		for (Model layer : layers) {
			layer.saveState(fos);
		}
	}

	@Override
	public void loadState(FileInputStream fis) throws Exception {
		byte[] intBuffer = new byte[4];
		// Reads the four big-endian bytes saveState wrote first.
		fis.read(intBuffer);
		t = ByteConverters.bytesToInt(intBuffer);
		for (Model layer : layers) {
			layer.loadState(fis);
		}
	}

	/** Saves each parameter matrix in order, the state of every layer built from matrices alone */
	static void saveParameters(List<Matrix> parameters, FileOutputStream fos) throws Exception {
		for (Matrix m : parameters) {
			m.save(fos);
		}
	}

	static void loadParameters(List<Matrix> parameters, FileInputStream fis) throws Exception {
		for (Matrix m : parameters) {
			m.load(fis);
		}
	}
}
