/*
 * Exercises the model, autodiff and trainer packages end to end. Small recurrent and convolutional
 * networks are built from fixed seeds, trained through NewTrainer with RMSProp and Adam, saved,
 * reloaded into a network built from a different seed, and their outputs are compared. The
 * gradient tests check a Graph's backward pass against central differences. gradCheck calls the F
 * callback once with true to fill every dw, then calls it with false for each perturbed weight. F
 * only has to return the summed loss for the current weights.
 */
package model;

import static org.junit.jupiter.api.Assertions.*;

import autodiff.Graph;
import datasets.TextGenerationUnbroken;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import loss.*;
import matrix.*;
import nonlinearity.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import datastructs.*;
import trainer.*;
import util.FileIO;

public class NetworkTest {

	/**
	 * Returns the loss for the current weights. When the flag is true it must also backpropagate
	 * into dw, because gradCheck reads dw right after its single true call.
	 */
	interface F { double f(boolean bp) throws Exception; }

	// TextLSTM's stack at small sizes
	static NeuralNetwork text(int v, Random r){
		// Each layer's input width equals the previous layer's output (v, 8, 12, 10, back to v),
		// so a one-hot of size v maps to v scores.
		return new NeuralNetwork(List.of(new GruLayer(v, 8, .08, r), new MultipathLayer(8, 12, 3, .08, r),
				new LstmLayer(12, 10, .08, r), new FeedForwardLayer(10, v, new LinearUnit(), .08, r)));
	}

	/**
	 * The shapes chain from a 10x10 input of depth 2 down to the pool's 2x2x2 output. That output
	 * flattens to the 8 values the fully connected layer takes, so any change to one layer must
	 * keep this chain intact.
	 */
	static ConvNet conv(Random r){
		ConvNet n = new ConvNet();
		n.addLayer(new ConvLayer(2, 10, 10, 2, 2, 2, 3, .3, r)); // 5x5x3
		n.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		n.addLayer(new ConvLayer(1, 5, 5, 3, 2, 2, 2, .3, r, true, 2)); // 4x4x2
		n.addLayer(new PoolLayer(2, 4, 4, 2, 2, 2));
		n.addLayer(new ConvFlatten(2, 2, 2));
		n.setFullyConnected(new NeuralNetwork(List.of(new FeedForwardLayer(8, 3, new LinearUnit(), .3, r))));
		return n;
	}

	/**
	 * Fills every depth slice with standard Gaussian values from r, so the same seed always gives
	 * the same tensor.
	 */
	static Tensor rand(int w, int h, int d, Random r){
		Tensor t = new Tensor(w, h, d);
		for(Matrix m : t.getMatrices())
			for(int i = 0;i < m.w.length;i++) m.w[i] = r.nextGaussian();
		return t;
	}

	/**
	 * State is reset first so memory left by earlier calls cannot change the result. Only the
	 * output of the final step is returned. An empty sequence leaves o null and fails on the
	 * return.
	 */
	static double[] last(Model n, List<DataStep> s) throws Exception{
		n.resetState();
		Matrix o = null;
		for(DataStep d : s) o = n.forward(d.input, new Graph(false));
		return o.w;
	}

	static double[] out(ConvNet n, Tensor x) throws Exception{
		return n.forward(x, new Graph(false)).getMatrixAt(0).w;
	}

	/** Graph gradients against central differences, every step-th weight */
	static void gradCheck(List<Matrix> ps, int step, F f) throws Exception{
		// dw is cleared first because backward adds into it, as the softmax check in
		// TrainingRulesTest shows. Leftover values would shift every comparison.
		for(Matrix m : ps) Arrays.fill(m.dw, 0);
		f.f(true);
		for(int p = 0;p < ps.size();p++){
			Matrix m = ps.get(p);
			// The start offset p % step staggers the sampled indices across parameters. For
			// example, with step 7 parameter 3 checks indices 3, 10, 17 and so on.
			for(int i = p % step;i < m.w.length;i += step){
				double w = m.w[i];
				m.w[i] = w + 1e-5;
				double up = f.f(false);
				m.w[i] = w - 1e-5;
				// This is a central difference with h = 1e-5: (loss(w + h) - loss(w - h)) / 2h.
				double num = (up - f.f(false)) / 2e-5;
				// The weight is restored before the next check, so each check perturbs only one
				// weight from the original values.
				m.w[i] = w;
				// The tolerance is 1e-8 absolute plus 1e-4 relative. For num = 0.5 it allows a gap
				// of about 5.001e-5.
				assertEquals(num, m.dw[i], 1e-8 + 1e-4 * Math.abs(num), "parameter " + p + ", weight " + i);
			}
		}
	}

	@Test
	public void textNetTrainsSavesAndLoads(@TempDir Path dir) throws Exception{
		Path txt = dir.resolve("t.txt");
		Files.writeString(txt, "the cat sat on the mat, the rat ate the hat. ".repeat(3));
		Random r = new Random(1);
		TextGenerationUnbroken d = new TextGenerationUnbroken(txt.toString(), 4, 20, 30, r);
		String f = dir.resolve("n.ser").toString();
		// Each method trains a fresh network from seed 2 but shares r and the save file f, so each
		// iteration overwrites the previous save.
		for(TrainingMethod tm : List.of(new RMSProp(.95), new Adam(.9, .999, 1e-8))){
			NewTrainer tr = new NewTrainer(tm);
			NeuralNetwork n = text(d.inputDimension, new Random(2));
			// The test only requires that the later returned loss falls below 90% of this first
			// one.
			double first = tr.train(n, .03, 1, d, 100, f, false, true, r, null);
			assertTrue(tr.train(n, .03, 5, d, 100, f, false, true, r, null) < first * .9);
			// Seed 3 differs from seed 2, so equal outputs can only come from the loaded weights.
			NeuralNetwork m = text(d.inputDimension, new Random(3));
			FileIO.loadNeuralNetwork(f, m);
			assertEquals(n.t, m.t);
			List<DataStep> s = d.training.get(0).steps;
			// Same weights and the same arithmetic give bit-identical outputs, hence exact
			// equality.
			assertArrayEquals(last(n, s), last(m, s));
		}
	}

	@Test
	public void recurrentGradients() throws Exception{
		NeuralNetwork n = text(4, new Random(4));
		// Two one-hot steps over a vocabulary of 4, each with a one-hot target.
		List<DataStep> s = List.of(new DataStep(new double[]{1, 0, 0, 0}, new double[]{0, 0, 1, 0}),
				new DataStep(new double[]{0, 0, 1, 0}, new double[]{0, 1, 0, 0}));
		LossSoftmax l = new LossSoftmax();
		// A step of 7 samples a seventh of the weights, which keeps the many perturbed full
		// forward passes short.
		gradCheck(n.getParameters(), 7, bp -> {
			// Resetting on every call makes each perturbed evaluation start from the same hidden
			// state as the backprop run.
			n.resetState();
			Graph g = new Graph(bp);
			double sum = 0;
			for(DataStep d : s){
				Matrix o = n.forward(d.input, g);
				sum += l.measure(o, d.targetOutput);
				// The loss's backward seeds the output's dw at every step, and g.backward then
				// carries these seeds back through both time steps.
				if(bp) l.backward(o, d.targetOutput);
			}
			if(bp) g.backward();
			return sum;
		});
	}

	static void convGradCheck(ConvNet n, Tensor x, Random r) throws Exception{
		// A random target of 3 values, matching the 3 outputs of both networks.
		Matrix y = rand(1, 3, 1, r).getMatrixAt(0);
		LossSumOfSquares l = new LossSumOfSquares();
		// A step of 1 checks every weight, which is affordable at these sizes.
		gradCheck(n.getParameters(), 1, bp -> {
			Graph g = new Graph(bp);
			Matrix o = n.forward(x, g).getMatrixAt(0);
			if(bp){
				l.backward(o, y);
				g.backward();
			}
			return l.measure(o, y);
		});
	}

	@Test
	public void convGradients() throws Exception{
		Random r = new Random(5);
		convGradCheck(conv(r), rand(10, 10, 2, r), r);
		// A strided multithreaded conv layer, then pool windows that overlap
		ConvNet n = new ConvNet();
		// With stride 2, a 7-wide input and a 3-wide filter give (7 - 3) / 2 + 1 = 3 positions.
		// Stride 1 pooling with 2x2 windows then turns 3x3 into 2x2, and neighbouring windows
		// share a row or column.
		n.addLayer(new ConvLayer(2, 7, 7, 2, 3, 3, 2, .3, r, true, 2)); // 3x3x2
		n.addLayer(new PoolLayer(1, 3, 3, 2, 2, 2)); // 2x2x2
		n.addLayer(new ConvFlatten(2, 2, 2));
		n.setFullyConnected(new NeuralNetwork(List.of(new FeedForwardLayer(8, 3, new LinearUnit(), .3, r))));
		convGradCheck(n, rand(7, 7, 2, r), r);
	}

	@Test
	public void convLayerLoadedAtOtherSizeBackpropsLikeTheSaved(@TempDir Path dir) throws Exception{
		Random r = new Random(8);
		// a is built for 6x6 input and b for 4x4, both with 3x3 filters. b then loads a's saved
		// state and is fed a's 6x6 input, and its filter gradient must equal a's.
		ConvLayer a = new ConvLayer(1, 6, 6, 1, 3, 3, 1, .3, r), b = new ConvLayer(1, 4, 4, 1, 3, 3, 1, .3, r);
		File f = dir.resolve("l.ser").toFile();
		try(FileOutputStream o = new FileOutputStream(f)){ a.saveState(o); }
		try(FileInputStream i = new FileInputStream(f)){ b.loadState(i); }
		Tensor x = rand(6, 6, 1, r);
		for(ConvLayer c : List.of(a, b)){
			Graph g = new Graph(true);
			// Setting every output dw to 1 backpropagates the gradient of the summed output.
			Arrays.fill(c.forward(x, g).getMatrixAt(0).dw, 1);
			g.backward();
		}
		// Each layer has a single filter, so comparing filter 0 covers all of its weights.
		assertArrayEquals(a.getFilter(0).dw, b.getFilter(0).dw);
	}

	@Test
	public void multipathPassesOnAPathsError(){
		// A 5-row input to a layer built for 3 inputs must fail inside a path, and forward must
		// let that exception reach the caller.
		assertThrows(Exception.class, () -> new MultipathLayer(3, 4, 1, .08, new Random(9)).forward(new Matrix(5), new Graph(false)));
	}

	@Test
	public void convNetTrainsSavesAndLoads(@TempDir Path dir) throws Exception{
		Random r = new Random(6);
		// The anonymous subclass fills in the two abstract methods: reporting does nothing and no
		// output unit is returned.
		TensorDataSet ds = new TensorDataSet(){
			public void DisplayReport(ConvNet m, Random r, zenneLio.console.main.Console c){}
			public Nonlinearity getModelOutputUnitToUse(){ return null; }
		};
		// The same loss object serves both training and reporting.
		ds.lossTraining = ds.lossReporting = new LossSumOfSquares();
		ds.training = new ArrayList<>();
		// Four one-step sequences with random 10x10x2 inputs and 3-value targets, matching
		// conv()'s input and output shapes.
		for(int i = 0;i < 4;i++) ds.training.add(new TensorDataSequence(List.of(new TensorDataStep(rand(10, 10, 2, r), rand(1, 3, 1, r)))));
		String f = dir.resolve("c.ser").toString();
		Tensor x = ds.training.get(0).getDataStep(0).input;
		// RMSProp, Adam, Adam on the GPU path
		for(int k = 0;k < 3;k++){
			NewTrainer tr = new NewTrainer(k == 0 ? new RMSProp(.95) : new Adam(.9, .999, 1e-8));
			// Only the third pass, k == 2, takes the GPU path.
			tr.setUseGpu(k == 2);
			ConvNet n = conv(new Random(k));
			double first = tr.trainConvNet(n, .01, 1, ds, 100, f, false, true, r, null);
			// The test requires the loss to drop below 80% of the first returned loss.
			assertTrue(tr.trainConvNet(n, .01, 6, ds, 100, f, false, true, r, null) < first * .8);
			// Seed 9 differs from every training seed (0 to 2), so matching outputs prove the load
			// worked.
			ConvNet m = conv(new Random(9));
			FileIO.loadNeuralNetwork(f, m);
			assertArrayEquals(out(n, x), out(m, x));
		}
	}
}
