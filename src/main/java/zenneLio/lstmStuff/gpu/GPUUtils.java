package zenneLio.lstmStuff.gpu;

import com.aparapi.Kernel;
import com.aparapi.Range;

import matrix.Matrix;
import matrix.Tensor;

/**
 * Each operation reuses the single kernel object held here, and each call replaces that kernel's
 * fields. Calls on one instance should therefore not run at the same time from several threads.
 */
public class GPUUtils {
	
	private MatrixMultiplier matrixMultiplier = new MatrixMultiplier();
	private Adam adam = new Adam();
	private RMSProp rmsProp = new RMSProp();
	private MatrixVectorMul mul = new MatrixVectorMul();
	private GrayscaleFilter grayscaleFilter = new GrayscaleFilter();
	private ApplyFilter applyFilter = new ApplyFilter();
	
	static {
		// This runs once when the class loads, before any kernel can execute. It turns off the
		// printing of the generated OpenCL source.
		System.setProperty("com.aparapi.enableShowGeneratedOpenCL", "false");
	}
	
	public GPUUtils() {
		
	}
	
	/**
	 * The three channels are averaged into one. The result is returned as a tensor with a single
	 * channel.
	 */
	public Tensor grayscaleFilter(Tensor in) {
		Range r = grayscaleFilter.setArguments(in);
		grayscaleFilter.execute(r);
		Tensor toReturn = new Tensor(in.getWidth(), in.getHeight(), 1);
		toReturn.setMatrixAt(0, grayscaleFilter.getResult());
		return toReturn;
	}
	
	public Matrix grayscaleFilter2 (Tensor in) {
		Range r = grayscaleFilter.setArguments(in);
		grayscaleFilter.execute(r);
		
		return grayscaleFilter.getResult();
	}
	
	class GrayscaleFilter extends Kernel {
		
		double[] inRed;
		double[] inGreen;
		double[] inBlue;
		
		int inWidth;
		int inHeight;
		
		@Override
		public void run() {
			// Work item (x, y) of the width-by-height range maps to x * inHeight + y. For example,
			// with a height of 4, item (2, 1) is index 9.
			final int index = getGlobalId(0) * inHeight + getGlobalId(1);
			// The average is written back into the input's red array. Channel 0 of the input
			// tensor is therefore overwritten, and the returned matrix shares that array. The
			// division is done in float, so the stored value carries only float precision.
			inRed[index] = (((float) inRed[index] / 3f) + ((float) inGreen[index] / 3f) + ((float) inBlue[index] / 3f));
		}
		
		public Range setArguments(Tensor in) {
			inRed = in.getMatrixAt(0).w;
			inGreen = in.getMatrixAt(1).w;
			inBlue = in.getMatrixAt(2).w;
			inWidth = in.getWidth();
			inHeight = in.getHeight();
			// There is one work item per pixel. The input needs at least three channels, each
			// holding width * height values.
			return Range.create2D(in.getWidth(), in.getHeight());
		}
		
		public Matrix getResult() {
			Matrix m = new Matrix(inHeight, inWidth);
			m.w = inRed;
			return m;
		}
	}
	
	public Matrix matrixVectorMul(Matrix matrix, Matrix vector) {
		Range r = mul.setArguments(matrix, vector);
		mul.execute(r);
		return mul.getResult();
	}
	
	class MatrixVectorMul extends Kernel {
		
		double[] matrix;
		double[] vector;
		double[] out;
		
		int inWidth;
		int inHeight;
		
		@Override
		public void run() {
			final int row = getGlobalId(0);
			
			double sum = 0;
			for (int i = 0; i < inWidth; ++i) {
				sum += matrix[inWidth * row + i] * vector[i];
			}
			
			out[row] = sum;
		}
		
		public Range setArguments(Matrix m, Matrix v) {
			matrix = m.w;
			vector = v.w;
			out = new double[m.rows];
			inWidth = m.cols;
			inHeight = m.rows;
			
			return Range.create(m.rows);
		}
		
		public Matrix getResult() {
			Matrix toReturn = new Matrix(out.length);
			toReturn.w = out;
			return toReturn;
		}
	}
	
	/**
	 * 
	 * @param in an array of matrices you want to apply the filter to
	 * @param filters matrices for a filter
	 * @param stride how big one step should be
	 * @param outWidth width of the output matrix
	 * @param outHeight height of the output matrix
	 * @return the sum of the filtered matrices
	 * @throws Exception 
	 */
	public Matrix applyFilter (Matrix[] in, Matrix[] filters, int stride, int outWidth, int outHeight) throws Exception {
		// Each input channel is convolved with the filter of the same index on the GPU, and the
		// results are then summed here. This needs filters.length >= in.length, with every filter
		// the size of filters[0] and every input as wide as in[0]. Outputs must satisfy (out - 1)
		// * stride + filterSize <= input size. For example, a 28-wide input with a 5-wide filter
		// at stride 1 allows at most 24.
		Range r = applyFilter.setParameters(in, filters, stride, outWidth, outHeight);
		applyFilter.execute(r);
		
		Matrix[] res = applyFilter.getResults();
		Matrix toReturn = new Matrix(outHeight, outWidth);
		// The channels are summed on the host because every channel writes its own row of out, so
		// no work items share an output cell.
		for (int i = 0; i < res.length; ++i) {
			for (int j = 0; j < toReturn.w.length; ++j) {
				toReturn.w[j] += res[i].w[j];
			}
		}
		
		return toReturn;
	}
	
	class ApplyFilter extends Kernel {
		
		private double[][] in;
		private double[][] out;
		private double[][] filters;
		int filterHeight;
		int filterWidth;
		
		int stride;
		int inWidth;
		int outWidth, outHeight;
		
		@Override
		public void run () {
			final int j = getGlobalId(0); // index for multi-dimensional input
			final int k = getGlobalId(1); // outHeight index
			final int l = getGlobalId(2); // outWidth index
			
			for (int m = 0; m < filterHeight; ++m) {
				for (int n = 0; n < filterWidth; ++n) {
					double weight = in[j][(k * stride + m) * inWidth + (l * stride + n)];
					// The filter is read flipped on both axes, which makes this a true
					// convolution. For a 3x3 filter, m = 0 and n = 0 use filter index 8.
					weight *= filters[j][(filterHeight - m - 1) * filterWidth + (filterWidth - n - 1)];
					// Each work item owns one output cell, so the accumulation has no concurrent
					// writer.
					out[j][k * outWidth + l] += weight;
				}
			}
		}
		
		public Range setParameters (Matrix[] in, Matrix[] filters, int stride, int outWidth, int outHeight) {
			// A fresh zero-filled array is created on every call, which the += in run() depends
			// on.
			out = new double[in.length][outWidth * outHeight];
			
			this.in = new double[in.length][];
			for (int i = 0; i < in.length; ++i) {
				this.in[i] = in[i].w;
			}
			
			this.filters = new double[filters.length][];
			for (int i = 0; i < filters.length; ++i) {
				this.filters[i] = filters[i].w;
			}
			
			this.filterHeight = filters[0].rows;
			this.filterWidth = filters[0].cols;
			
			this.stride = stride;
			
			this.outWidth = outWidth;
			this.outHeight = outHeight;
			
			this.inWidth = in[0].cols;
			
			// Aparapi's derived 3D group sizes need not divide the global sizes (32x58x78 gets
			// 4x4x2), which sends ids past the arrays, so groups of one item are given.
			return Range.create3D(in.length, outHeight, outWidth, 1, 1, 1);
		}
		
		public Matrix[] getResults () {
			Matrix[] toReturn = new Matrix[out.length];
			for (int i = 0; i < toReturn.length; ++i) {
				toReturn[i] = new Matrix(outHeight, outWidth);
				toReturn[i].w = out[i];
			}
			
			return toReturn;
		}
	}
	
	/**
	 * An RMSProp algorithm
	 * @param in the matrix to update
	 * @param decay gradient decay per training iteration
	 * @param learningRate per training iteration
	 * @param epsilon
	 * @param gradientClipValue
	 * @return
	 * @throws Exception 
	 */
	public Matrix RMSProp (Matrix in, double decay, double learningRate, double epsilon, double gradientClipValue) throws Exception {
		Range range = rmsProp.setArguments(in, decay, learningRate, epsilon, gradientClipValue);
		rmsProp.execute(range);
		return rmsProp.getResult();
	}
	
	class RMSProp extends Kernel {
		
		double[] w, dw;
		double decay;
		double[] stepCache;
		double[] outStepCache, outW;
		int rows, cols, length;
		double learningRate;
		double epsilon;
		double gradientClipValue;
		final double regularization = 0.000001;
		
		@Override
		public void run () {
			final int i = getGlobalId(0);
			final int j = getGlobalId(1);
			final int index = cols * i + j;
			
			double gradient = dw[index];
			// The cache takes the unclipped gradient. Clipping only limits the step applied to the
			// weight.
			double cache = stepCache[index] * decay + (1.0 - decay) * gradient * gradient;
			outStepCache[index] = cache;
			
			if (gradient > gradientClipValue) gradient = gradientClipValue;
			if (gradient < -gradientClipValue) gradient = -gradientClipValue;
			
			// The constant term shrinks every weight slightly on each call. For example, w = 1
			// loses 0.000001 before the gradient step.
			outW[index] = w[index] + (-learningRate * gradient / sqrt(cache + epsilon) - regularization * w[index]);
		}
		
		/**
		 * The input matrix is only read. The result is a new matrix holding the new w and
		 * stepCache, and it carries no dw.
		 */
		public Range setArguments (Matrix in, double decay, double learningRate, double epsilon, double gradientClipValue) {
			this.w = in.w;
			this.dw = in.dw;
			this.decay = decay;
			this.stepCache = in.stepCache;
			this.outStepCache = new double[in.stepCache.length];
			this.outW = new double[in.w.length];
			this.rows = in.rows;
			this.cols = in.cols;
			this.length = in.w.length;
			this.learningRate = learningRate;
			this.epsilon = epsilon;
			this.gradientClipValue = gradientClipValue;
			
			// There is one work item per element, so w, dw and stepCache must each hold at least
			// rows * cols values.
			return Range.create2D(in.rows, in.cols);
		}
		
		public Matrix getResult () {
			Matrix toReturn = new Matrix(rows, cols);
			toReturn.w = outW;
			toReturn.stepCache = outStepCache;
			return toReturn;
		}
	}
	
	/**
	 * An Adam algorithm
	 * @param in
	 * @param decayB1 if you're not sure what to pass, use 0.9
	 * @param decayB2 if you're not sure what to pass, use 0.999
	 * @param t
	 * @param learningRate if you're not sure what to pass, use 0.001
	 * @param smoothEpsilon if you're not sure what to pass, use 0.00000001
	 * @return
	 * @throws Exception 
	 */
	public Matrix[] adam (Matrix[] in, double decayB1, double decayB2, int t, double learningRate, double smoothEpsilon) throws Exception {
		Matrix[] out = new Matrix[in.length];
		for (int i = 0; i < in.length; ++i) {
			out[i] = adam(in[i], decayB1, decayB2, t, learningRate, smoothEpsilon);
		}
		return out;
	}
	
	/**
	 * An Adam algorithm<br>
	 * t is the time-step counter for bias corrections<br><br>
	 * <b>if you're not sure what to pass for the decayBs, learingRate and smoothEpsilon, do this:</b>
	 * <pre>double decayB1 = 0.9;<br>double decayB2 = 0.999;<br>double learningRate = 0.001;<br>double smoothEpsilon = 0.00000001;</pre>
	 * @param in
	 * @param decayB1
	 * @param decayB2
	 * @param t
	 * @param learningRate
	 * @param smoothEpsilon
	 * @return
	 * @throws Exception 
	 */
	public Matrix adam (Matrix in, double decayB1, double decayB2, int t, double learningRate, double smoothEpsilon) throws Exception {
		Range range = adam.setArguments(in, decayB1, decayB2, t, learningRate, smoothEpsilon);
		adam.execute(range);
		return adam.getResult();
	}
	
	class Adam extends Kernel {
		
		double[] w, dw;
		double decayB1, decayB2; // b1 is for mean m, b2 is for squared variance
		/**
		 * This is stored as a double for pow(). t must start at 1, because at t = 0 the
		 * denominator 1 - b^0 is zero.
		 */
		double t;
		double[] stepCache;
		double[] outStepCache, outW;
		int rows, cols, length;
		double learningRate;
		double smoothEpsilon;
		
		@Override
		public void run () {
			final int i = getGlobalId(0);
			final int j = getGlobalId(1);
			final int index = cols * i + j;
			
			// At t = 1 the corrected decay is 0, so the mean equals dw exactly. At t = 2 with b1 =
			// 0.9 it becomes 0.9 * 0.1 / 0.19, about 0.474. It approaches b1 as t grows.
			double fixedDecayB1 = decayB1 * (1.0 - pow(decayB1, t - 1)) / (1.0 - pow(decayB1, t));
			double fixedDecayB2 = decayB2 * (1.0 - pow(decayB2, t - 1)) / (1.0 - pow(decayB2, t));
			
			double mean = fixedDecayB1 * stepCache[index] + (1.0 - fixedDecayB1) * dw[index];
			// stepCache holds the mean in its first `length` entries and the variance in the next
			// `length`. It must therefore be at least 2 * length long.
			outStepCache[index] = mean;
			
			double variance = fixedDecayB2 * stepCache[index + length] + (1.0 - fixedDecayB2) * (dw[index] * dw[index]);
			outStepCache[index + length] = variance;
			
			outW[index] = w[index] - learningRate * mean / sqrt(variance + smoothEpsilon);
		}
		
		public Range setArguments (Matrix in, double decayB1, double decayB2, int t, double learningRate, double smoothEpsilon) {
			this.w = in.w;
			this.dw = in.dw;
			this.decayB1 = decayB1;
			this.decayB2 = decayB2;
			this.t = t;
			this.stepCache = in.stepCache;
			// This is sized from the input cache so that both halves carry over into the result.
			this.outStepCache = new double[in.stepCache.length];
			this.outW = new double[in.w.length];
			this.rows = in.rows;
			this.cols = in.cols;
			this.length = in.w.length;
			this.learningRate = learningRate;
			this.smoothEpsilon = smoothEpsilon;
			
			return Range.create2D(in.rows, in.cols);
		}
		
		public Matrix getResult () {
			Matrix toReturn = new Matrix(rows, cols);
			toReturn.w = outW;
			toReturn.stepCache = outStepCache;
			return toReturn;
		}
	}
	
	
	/**
	 * Multiplies two matrices on the GPU
	 * @param m1 On GPU: will be copied
	 * @param m2 On GPU: will be copied
	 * @return
	 * @throws Exception 
	 */
	public Matrix mul (Matrix m1, Matrix m2) throws Exception {
		// The inner dimensions must agree. The result is m1.rows by m2.cols.
		if (m1.cols != m2.rows) throw new Exception("matrix dimension mismatch");
		
		Range rangeToUse = matrixMultiplier.setArgs(m1, m2);
		matrixMultiplier.execute(rangeToUse);
		return matrixMultiplier.getResultMatrix();
	}
	
	/**
	 * A kernel that multiplies two matrices
	 */
	class MatrixMultiplier extends Kernel {
		
		double[] mat1, mat2;
		double[] res;
		int rows;
		int cols1, cols2;
		
		@Override
		public void run () {
			final int i = getGlobalId(0); // row index
			final int j = getGlobalId(1); // column index
			
			double sum = 0;
			for (int k = 0; k < cols1; ++k) {
				// Both matrices are row-major. For a 2x3 times a 3x4 product, element (1, 2) sums
				// mat1[3 + k] * mat2[4k + 2].
				sum += mat1[cols1 * i + k] * mat2[cols2 * k + j];
			}
			res[cols2 * i + j] = sum;
		}
		
		public Range setArgs (Matrix m1, Matrix m2) {
			mat1 = m1.w;
			mat2 = m2.w;
			res = new double[m1.rows * m2.cols]; // m1.rows and m2.cols
			rows = m1.rows;
			cols1 = m1.cols;
			cols2 = m2.cols;
			return Range.create2D(m1.rows, m2.cols); // m1.rows and m2.cols
		}
		
		/**
		 * This should be called after execute
		 * @return
		 */
		public Matrix getResultMatrix () {
			Matrix result = new Matrix(rows, cols2); // rows, cols2
			result.w = res;
			return result;
		}
	}
	
}
