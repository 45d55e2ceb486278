/*
 * Compares GPUUtils kernels with plain CPU loops: grayscale averaging of a tensor's depth slices,
 * matrix and matrix-vector products, a strided filter over two channels, and the RMSProp and Adam
 * updates. JUnit builds a new instance for each test, so each test starts r from seed 3.
 */
package zenneLio.lstmStuff.gpu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

import model.FeedForwardLayer;
import model.NeuralNetwork;

import nonlinearity.LinearUnit;

import org.junit.jupiter.api.Test;

import trainer.Adam;
import trainer.RMSProp;

public class GPUUtilsTest{
	GPUUtils gpu = new GPUUtils();
	Random r = new Random(3);

	@Test
	public void operations() throws Exception{
		Tensor t = new Tensor(3, 2, 3);
		double[] sum = new double[6];
		// sum gathers the mean of the three slices for each element, which is what the grayscale
		// result must equal.
		for(int z = 0; z < 3; z++){
			t.setMatrixAt(z, Matrix.rand(2, 3, 1, r));
			for(int i = 0; i < 6; i++)
				sum[i] += t.getMatrixAt(z).w[i] / 3;
		}
		// A tensor 3 wide and 2 high holds 2x3 matrices, hence 2 rows.
		Matrix g = gpu.grayscaleFilter(t).getMatrixAt(0);
		assertEquals(2, g.rows);
		assertArrayEquals(sum, g.w, 1e-6);

		Matrix a = Matrix.rand(2, 3, 1, r), b = Matrix.rand(3, 4, 1, r), v = Matrix.rand(3, 1, 1, r);
		Matrix p = gpu.mul(a, b), q = gpu.matrixVectorMul(a, v);
		assertEquals(4, p.cols);
		assertEquals(2, q.rows);
		assertEquals(1, q.cols);
		for(int i = 0; i < 2; i++){
			double s = 0;
			for(int k = 0; k < 3; k++)
				s += a.getW(i, k) * v.w[k];
			assertEquals(s, q.w[i], 1e-12);
			for(int j = 0; j < 4; j++){
				s = 0;
				for(int k = 0; k < 3; k++)
					s += a.getW(i, k) * b.getW(k, j);
				assertEquals(s, p.getW(i, j), 1e-12);
			}
		}
		// b is 3x4, so b times b has mismatched inner sizes (4 against 3) and must throw.
		assertThrows(Exception.class, () -> gpu.mul(b, b));

		// 5x8 inputs, 3x3 filters, stride 2: 2 rows by 3 columns
		Matrix[] in = {Matrix.rand(5, 8, 1, r), Matrix.rand(5, 8, 1, r)}, f = {Matrix.rand(3, 3, 1, r), Matrix.rand(3, 3, 1, r)};
		// The row count is (5 - 3) / 2 + 1 = 2 and the column count is (8 - 3) / 2 + 1 = 3. The
		// filter is read flipped, at (2 - y2, 2 - x2), so the expected value is a true convolution
		// summed over both channels.
		Matrix o = gpu.applyFilter(in, f, 2, 3, 2);
		for(int y = 0; y < 2; y++)
			for(int x = 0; x < 3; x++){
				double s = 0;
				for(int j = 0; j < 2; j++)
					for(int y2 = 0; y2 < 3; y2++)
						for(int x2 = 0; x2 < 3; x2++)
							s += in[j].getW(y * 2 + y2, x * 2 + x2) * f[j].getW(2 - y2, 2 - x2);
				assertEquals(s, o.getW(y, x), 1e-12);
			}
	}

	@Test
	public void updateRulesMatchCpu() throws Exception{
		for(int k = 0; k < 2; k++){
			NeuralNetwork n = new NeuralNetwork(List.of(new FeedForwardLayer(3, 2, new LinearUnit(), 1, r)));
			n.t = 3;
			Matrix m = n.getParameters().get(0);
			// Each of the 6 dw entries is written twice, and the second value stays. All 12
			// stepCache entries are set so that both halves used by Adam are filled.
			for(int i = 0; i < 12; i++){
				m.dw[i % 6] = r.nextGaussian() * 4;
				m.stepCache[i] = r.nextDouble();
			}
			// 9 is above the clip value of 5 given to both RMSProp calls.
			m.dw[0] = 9; // clipped by RMSProp
			// The GPU call runs first so it reads m before the CPU update changes m in place.
			Matrix g = k == 0 ? gpu.RMSProp(m, .9, .01, 1e-8, 5) : gpu.adam(m, .9, .999, 3, .01, 1e-8);
			(k == 0 ? new RMSProp(.9, 5, 1e-8) : new Adam(.9, .999, 1e-8)).updateParameters(n, .01, 1, null);
			assertArrayEquals(m.w, g.w, 1e-12);
			// RMSProp compares only the first 6 cache entries, while Adam compares all 12.
			assertArrayEquals(Arrays.copyOf(m.stepCache, 6 + 6 * k), Arrays.copyOf(g.stepCache, 6 + 6 * k), 1e-12);
		}
	}
}
