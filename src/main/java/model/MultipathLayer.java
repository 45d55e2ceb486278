/*
 * Runs several LSTM paths of the same shape on one input at once, one thread per path, and sums
 * their outputs into one matrix. Each path records its backprop steps in its own graph, which
 * takes the caller's backprop flag. After each thread is joined, those steps are moved into the
 * caller's graph in path order. Saving writes the path count and then each path's state, and
 * loading expects the same number of paths to be built already.
 */
package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import matrix.Matrix;

import zenneLio.utils.math.ByteConverters;

public class MultipathLayer implements Model {

	private LstmLayer[] layers;
	
	public MultipathLayer(int inDim, int outDim, int paths, double stdDev, Random rng) {
		
		// Each path gets its own weights, drawn from the same rng one path after another. forward
		// needs at least one path, because it starts the sum from path 0.
		layers = new LstmLayer[paths];
		for (int i = 0; i < paths; i++) {
			
			layers[i] = new LstmLayer(inDim, outDim, stdDev, rng);
		}
	}
	
	private class ForwarderThread implements Runnable {
		
		private Matrix m;
		private Graph g;
		public Matrix output;
		private int indx;
		public Exception e = null;
		
		public ForwarderThread(Matrix m, Graph g, int indx) throws Exception {
			
			this.m = m;
			// The thread gets a graph of its own, so running threads never add steps to the
			// caller's graph.
			this.g = new Graph(g.applyBackprop());
			this.indx = indx;
			this.e = null;
		}
		
		public void run() {
			
			try {
			
				this.output = layers[this.indx].forward(this.m, this.g);
			}
			catch (Exception e) { this.e = e; }
		}
	}
	
	@Override
	public Matrix forward(Matrix input, Graph g) throws Exception {
		
		Matrix[] allOutputs = new Matrix[this.layers.length];
		Thread[] ts = new Thread[this.layers.length];
		ForwarderThread[] fts = new ForwarderThread[this.layers.length];
		
		for (int i = 0; i < this.layers.length; i++) {
			
			fts[i] = new ForwarderThread(input, g, i);
			ts[i] = new Thread(fts[i]);
		}
		for (int i = 0; i < layers.length; i++) {
			
			ts[i].start();
		}
		for (int i = 0; i < layers.length; i++) {
			
			try {
			
				ts[i].join();
				// A path's failure is rethrown on the caller's thread. By then the steps of the
				// paths before it are already merged.
				if (fts[i].e != null) { throw fts[i].e; }
				g.addBackprops(fts[i].g.getBackprops());
				allOutputs[i] = fts[i].output;
			}
			catch (Exception e) { e.printStackTrace(); throw e; }
		}
		Matrix finalOutput = allOutputs[0];
		for (int i = 1; i < allOutputs.length; i++) {
			
			// The sum is built through g and not computed directly; with three paths the result is
			// (o0 + o1) + o2.
			finalOutput = g.add(finalOutput, allOutputs[i]);
		}
		return finalOutput;
	}

	@Override
	public void resetState() {
		
		for (LstmLayer l: layers) { l.resetState(); }
	}

	@Override
	public List<Matrix> getParameters() {
		
		List<Matrix> toReturn = new ArrayList<Matrix>();
		for (LstmLayer l: layers) { toReturn.addAll(l.getParameters()); }
		return toReturn;
	}

	@Override
	public void saveState(FileOutputStream fos) throws Exception {
		
		fos.write(ByteConverters.intToBytes(this.layers.length));
		for (LstmLayer l: layers) { l.saveState(fos); }
	}

	@Override
	public void loadState(FileInputStream fis) throws Exception {
		
		// Reads the path count that saveState wrote first, then each path's state in order.
		fis.read(new byte[4]);
		for (LstmLayer l: layers) { l.loadState(fis); }
	}

}
