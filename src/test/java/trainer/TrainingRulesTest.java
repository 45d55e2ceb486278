/*
 * Checks single rules against hand-computed numbers: the value and gradient of both losses,
 * Graph.backward's error handling, and RMSProp's clipping.
 */
package trainer;

import static org.junit.jupiter.api.Assertions.*;

import autodiff.Graph;
import java.util.List;
import loss.*;
import matrix.Matrix;
import model.*;
import nonlinearity.LinearUnit;
import org.junit.jupiter.api.Test;

public class TrainingRulesTest {

	/**
	 * The given array becomes w itself, not a copy. dw is whatever the Matrix constructor
	 * allocates.
	 */
	static Matrix col(double... w){
		Matrix m = new Matrix(w.length);
		m.w = w;
		return m;
	}

	@Test
	public void lossesGraphAndClipping() throws Exception{
		// Sum of squares skips targets of negative infinity
		LossSumOfSquares s = new LossSumOfSquares();
		Matrix p = col(1, 2, 3), y = col(0, Double.NEGATIVE_INFINITY, 5);
		// The middle pair is skipped, leaving ((1 - 0)^2 + (3 - 5)^2) / 2 = 2.5.
		assertEquals(2.5, s.measure(p, y), 1e-12);
		s.backward(p, y);
		assertArrayEquals(new double[]{1, 0, -2}, p.dw, 1e-12);

		// Softmax: -log of the target's probability; backward adds probabilities minus target
		LossSoftmax l = new LossSoftmax();
		double e1 = Math.exp(1), e2 = Math.exp(2), e3 = Math.exp(3), z = e1 + e2 + e3;
		p = col(1, 2, 3);
		y = col(0, 1, 0);
		assertEquals(-Math.log(e2 / z), l.measure(p, y), 1e-12);
		// Presetting dw[0] to 1 shows that backward adds to dw rather than overwriting it, so the
		// first expected entry is 1 + e1/z.
		p.dw[0] = 1;
		l.backward(p, y);
		assertArrayEquals(new double[]{1 + e1 / z, e2 / z - 1, e3 / z}, p.dw, 1e-12);

		// backward runs the steps, then rethrows the exception handed in
		Graph g = new Graph(true);
		int[] ran = {0};
		g.addBackprop(() -> ran[0]++);
		Exception ex = new Exception();
		g.setBackpropException(ex);
		assertSame(ex, assertThrows(Exception.class, g::backward));
		assertEquals(1, ran[0]);

		// RMSProp clips the step to the clip value: -1 * 2 / sqrt(100^2) instead of -1
		NeuralNetwork n = new NeuralNetwork(List.of(new FeedForwardLayer(1, 1, new LinearUnit(), 0, new java.util.Random())));
		Matrix w = n.getParameters().get(0);
		w.dw[0] = 100;
		// The layer's init scale is 0, so the weight starts at 0 and ends equal to the step
		// itself.
		new RMSProp(0, 2, 0).updateParameters(n, 1, 1, null);
		assertEquals(-.02, w.w[0], 1e-12);
		// The update also clears dw, ready for the next batch.
		assertEquals(0, w.dw[0]);
	}
}
