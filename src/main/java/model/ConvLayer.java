/*
 * Implements a strided 2-D convolution layer over Tensors. Forward sums, for each output channel,
 * the flipped-filter product of every input depth slice, then adds a per-position bias through the
 * Graph. When the Graph records backprop, forward also registers a closure that accumulates filter
 * and input gradients. Both passes run either inline or split by output channel across a fixed
 * thread pool, using reusable FilterThread and BackpropThread tasks sized from the layer's
 * dimensions. Those tasks and the shared gradient buffer are rebuilt after loadState, which reads
 * fields in the exact order saveState writes them.
 */
package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import matrix.Matrix;
import matrix.Tensor;

import zenneLio.utils.math.ByteConverters;

/** The main convolution layer class  */
public class ConvLayer implements TensorLayer {

	private int stride;

	private int inWidth, inHeight, inDepth;

	private int filterWidth, filterHeight;

	/**
	 * Number of output channels; each channel owns inDepth filters, one per input slice.
	 */
	private int filtersPerDepth;

	private int outWidth, outHeight;

	/**
	 * Flat filter store: the filter for output channel i and input slice j sits at index i *
	 * inDepth + j, so the length is filtersPerDepth * inDepth.
	 */
	private Matrix[] filters;

	/**
	 * One full outHeight x outWidth bias matrix per output channel, so every output position has
	 * its own bias value rather than one per channel.
	 */
	private Tensor bias;
	
	/**
	 * Stride-1-sized buffer reused by single-threaded backprop: each output gradient is spread to
	 * cells at multiples of the stride, with zeros between.
	 */
	private Matrix patchedGradient;
	private boolean multithreading = false;
	private int cores = 1;
	private ThreadPoolExecutor threadPool;

	/**
	 * One reusable task per output channel; forward points each at the input and its own output
	 * slice before submitting it.
	 */
	private FilterThread[] tasks;
	
	private BackpropThread[] backpropTasks;

	/**
	 * Constructs a ConvLayer
	 * 
	 * @param stride The stride
	 * 
	 * @param inWidth Input tensor width
	 * 
	 * @param inHeight Input tensor height
	 * 
	 * @param inDepth Input tensor depth
	 * 
	 * @param filterWidth Filter width
	 * 
	 * @param filterHeight Filter height
	 * 
	 * @param numFiltersPerDepth The number of filters per input Matrix
	 * 
	 * @param initParamsStdDev Standard deviation of initial parameter values
	 * 
	 * @param rng
	 * 
	 * @param multithreading Whether or not to use multithreading
	 * 
	 * @param cores Number of threads to use, if {@code multithreading = true}
	 */
	public ConvLayer(int stride, int inWidth, int inHeight, int inDepth, int filterWidth, int filterHeight, int numFiltersPerDepth,
			double initParamsStdDev, Random rng, boolean multithreading, int cores) {
		this(stride, inWidth, inHeight, inDepth, filterWidth, filterHeight, numFiltersPerDepth, initParamsStdDev, rng);
		// The delegated constructor ends by forcing multithreading to false, so the flag is set
		// only after it returns.
		this.multithreading = multithreading;
		threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(cores);
		this.cores = cores;
	}

	/**
	 * Constructs a ConvLayer
	 * 
	 * @param stride The stride
	 * 
	 * @param inWidth Input tensor width
	 * 
	 * @param inHeight Input tensor height
	 * 
	 * @param inDepth Input tensor depth
	 * 
	 * @param filterWidth Filter width
	 * 
	 * @param filterHeight Filter height
	 * 
	 * @param numFiltersPerDepth The number of filters per input Matrix
	 * 
	 * @param initParamsStdDev Standard deviation of initial parameter values
	 * 
	 * @param rng
	 */
	public ConvLayer(int stride, int inWidth, int inHeight, int inDepth, int filterWidth, int filterHeight, int numFiltersPerDepth,
			double initParamsStdDev, Random rng) {
		this.stride = stride;
		this.inWidth = inWidth;
		this.inHeight = inHeight;
		this.inDepth = inDepth;
		this.filterHeight = filterHeight;
		this.filterWidth = filterWidth;
		this.filtersPerDepth = numFiltersPerDepth;
		// Integer division drops leftover columns: inWidth 28 and filterWidth 5 give 24 at stride
		// 1, and (23 / 2) + 1 = 12 at stride 2, with the last window starting at column 22.
		this.outWidth = ((inWidth - filterWidth) / stride) + 1;
		this.outHeight = ((inHeight - filterHeight) / stride) + 1;

		filters = new Matrix[numFiltersPerDepth * inDepth];
		for (int i = 0; i < filters.length; i++) {
			filters[i] = Matrix.rand(filterHeight, filterWidth, initParamsStdDev, rng);
		}

		bias = new Tensor(outWidth, outHeight, filtersPerDepth);
		for (int i = 0; i < bias.getDepth(); i++) {
			bias.setMatrixAt(i, Matrix.rand(outHeight, outWidth, initParamsStdDev, rng));
		}
		
		// Sized like a stride-1 output: with inWidth 28, filterWidth 5 and stride 2 it has 24
		// columns, and columns 0, 2, ..., 22 map to output columns 0 to 11.
		patchedGradient = new Matrix(inHeight - filterHeight + 1, inWidth - filterWidth + 1);
		tasks = new FilterThread[numFiltersPerDepth];
		for(int i = 0; i < numFiltersPerDepth; i++){
			tasks[i] = new FilterThread(i);
		}
		backpropTasks = new BackpropThread[numFiltersPerDepth];
		for(int i = 0; i < numFiltersPerDepth; i++){
			backpropTasks[i] = new BackpropThread(i);
		}
		multithreading = false;
	}

	/**
	 * Ignores a filter of the wrong shape or an index past the end; otherwise the given Matrix
	 * reference itself is stored.
	 */
	public void setFilter(int indx, Matrix filter){
		if (filter.rows != filterHeight || filter.cols != filterWidth){
			return;
		}
		if(indx >= filters.length){
			return;
		}
		filters[indx] = filter;
	}
	
	public Matrix getFilter(int indx){
		return filters[indx];
	}
	
	/**
	 * Backprop for the single output channel numi, run on the pool. It writes input gradients into
	 * its own t2 tensor rather than t, so parallel tasks never add into the same cells. It touches
	 * only filters numi * inDepth + j, which no other task uses.
	 */
	private class BackpropThread implements Runnable {
		
		private int numi;
		private Matrix patchedGrad;
		private Matrix toReturn;
		private Tensor t;
		private Tensor t2;
		
		private BackpropThread(int i){
			patchedGrad =
					new Matrix(inHeight - filterHeight + 1, inWidth - filterWidth + 1);
			this.numi = i;
		}
		
		@Override
		public void run() {
			// Dilates this channel's output gradient to stride-1 size; cells off the stride grid
			// are reset to zero because the buffer is reused across calls.
			for (int i = 0; i < patchedGrad.cols; i++) {
				for (int j = 0; j < patchedGrad.rows; j++) {
					if (i % stride == 0 && j % stride == 0) {
						patchedGrad.setDW(j, i, toReturn.getDW(j / stride, i / stride));
					} else {
						patchedGrad.setDW(j, i, 0.0);
					}
				}
			}
			for (int numj = 0; numj < inDepth; numj++) {
				// k and l offset the dilated gradient against the filter window, starting at 1 -
				// filterHeight so that input row k + filterHeight - 1 covers 0 through inHeight -
				// 1.
				for (int k = -filterHeight + 1; k < patchedGrad.rows; k++) {
					for (int l = -filterWidth + 1; l < patchedGrad.cols; l++) {
						// Only cells at a multiple of the stride hold an output's gradient, so m and n
						// step by the stride from the first such cell.
						for (int m = Math.floorMod(-k, stride); m < filterHeight; m += stride) {
							for (int n = Math.floorMod(-l, stride); n < filterWidth; n += stride) {
								double w2;
								// Positions outside the dilated buffer contribute zero gradient.
								if (k + m < 0 || l + n < 0 || k + m >= patchedGrad.rows || l + n >= patchedGrad.cols
										) {
									w2 = 0;
								} else {
									w2 = patchedGrad.getDW(k + m, l + n);
								}
								// Filter index m matches forward's flipped index: forward pairs
								// input row p = k + filterHeight - 1 and output row k + m with
								// filter row filterHeight - 1 - (p - (k + m)), which equals m.
								filters[numi * inDepth + numj].setDW(m, n,
										filters[numi * inDepth + numj].getDW(m, n) + w2
												* t.getMatrixAt(numj).getW(k + filterHeight - 1, l + filterWidth - 1));
								// Input gradients go to the private t2; the backprop closure adds
								// them into t only after every task has finished.
								t2.getMatrixAt(numj).setDW(k + filterHeight - 1, l + filterWidth - 1,
										t2.getMatrixAt(numj).getDW(k + filterHeight - 1, l + filterWidth - 1) + w2
												* filters[numi * inDepth + numj].getW(m, n));
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Forward pass for one output channel i. It accumulates into res, which forward replaces with
	 * the output slice itself so results land in place. Tasks write disjoint slices and only read
	 * the filters and the input.
	 */
	private class FilterThread implements Runnable {

		private int i;
		private Matrix res = new Matrix(outHeight, outWidth);

		private Tensor t;

		private FilterThread(int i) {
			this.i = i;
		}

		@Override
		public void run() {
			for (int j = 0; j < inDepth; j++) {
				for (int k = 0; k < outHeight; k++) {
					for (int l = 0; l < outWidth; l++) {
						for (int m = 0; m < filterHeight; m++) {
							for (int n = 0; n < filterWidth; n++) {
								// The window for output (k, l) starts at (k * stride, l * stride);
								// the last one ends at (outHeight - 1) * stride + filterHeight -
								// 1, which stays inside the input.
								double w2 = t.getMatrixAt(j).getW(k * stride + m, l * stride + n);
								w2 *= filters[i * inDepth + j].getW(filterHeight - m - 1, filterWidth - n - 1);
								res.setW(k, l, res.getW(k, l) + w2);
							}
						}
					}
				}
			}
		}

	}


	@Override
	public Tensor forward(Tensor t, Graph g) throws Exception {
		Tensor toReturn = new Tensor(outWidth, outHeight, filtersPerDepth);
		
		// Any depth, width or height mismatch throws before any convolution work is done.
		if (t.getDepth() != inDepth) {
			throw new Exception("Invalid tensor depth: Is " + Integer.toString(t.getDepth()) + ", expected: "
					+ Integer.toString(inDepth));
		}
		if (t.getWidth() != inWidth) {
			throw new Exception("Invalid tensor width: Is " + Integer.toString(t.getWidth()) + ", expected: "
					+ Integer.toString(inWidth));
		}
		if (t.getHeight() != inHeight) {
			throw new Exception("Invalid tensor height: Is " + Integer.toString(t.getHeight()) + ", expected: "
					+ Integer.toString(inHeight));
		}

		if(multithreading){
			List < Future<? >> a = new ArrayList < Future<? >> ();
			for(int i = 0; i < filtersPerDepth; i++){
				tasks[i].t = t;
				// The task accumulates straight into the output slice, so the copy-back below
				// stores the same Matrix.
				tasks[i].res = toReturn.getMatrixAt(i);
				a.add(threadPool.submit(tasks[i]));
			}
			for(Future<?> f : a){
				// get blocks until the task finishes and rethrows its failure as an
				// ExecutionException; a Runnable's future yields null, so the loop exits after one
				// call.
				while(f.get() != null){}
			}
			for(int i = 0; i < filtersPerDepth; i++){
				toReturn.setMatrixAt(i, tasks[i].res);
			}
		} else {
			for (int i = 0; i < filtersPerDepth; i++) {
				for (int j = 0; j < inDepth; j++) {
					for (int k = 0; k < outHeight; k++) {
						for (int l = 0; l < outWidth; l++) {
							for (int m = 0; m < filterHeight; m++) {
								for (int n = 0; n < filterWidth; n++) {
									double w2 = t.getMatrixAt(j).getW(k * stride + m, l * stride + n);
									// The filter is read flipped in both axes, so this is a true
									// convolution rather than a cross-correlation.
									w2 *= filters[i * inDepth + j].getW(filterHeight - m - 1, filterWidth - n - 1);
									toReturn.getMatrixAt(i).setW(k, l, toReturn.getMatrixAt(i).getW(k, l) + w2);
								}
							}
						}
					}
				}
			}
		}

		// Gradients are wired up only when the Graph asks for backprop; the closure captures t and
		// toReturn and runs later, once output gradients exist.
		if (g.applyBackprop()) {
			g.addBackprop(new Runnable() {

				@Override
				public void run() {
					try {
						// The flag is read when backprop runs, not when forward ran.
						if(!multithreading){
							for (int numi = 0; numi < filtersPerDepth; numi++) {
								for (int i = 0; i < patchedGradient.cols; i++) {
									for (int j = 0; j < patchedGradient.rows; j++) {
										if (i % stride == 0 && j % stride == 0) {
											// Slices are looked up at backprop time, so DW comes
											// from the matrices stored by the bias-adding loop at
											// the end of forward.
											patchedGradient.setDW(j, i, toReturn.getMatrixAt(numi).getDW(j / stride, i / stride));
										} else {
											patchedGradient.setDW(j, i, 0.0);
										}
									}
								}
								for (int numj = 0; numj < inDepth; numj++) {
									for (int k = -filterHeight + 1; k < patchedGradient.rows; k++) {
										for (int l = -filterWidth + 1; l < patchedGradient.cols; l++) {
											// Only cells at a multiple of the stride hold an output's gradient, so m and n
											// step by the stride from the first such cell.
											for (int m = Math.floorMod(-k, stride); m < filterHeight; m += stride) {
												for (int n = Math.floorMod(-l, stride); n < filterWidth; n += stride) {
													double w2;
													if (k + m < 0 || l + n < 0 || k + m >= patchedGradient.rows
															|| l + n >= patchedGradient.cols) {
														w2 = 0;
													} else {
														w2 = patchedGradient.getDW(k + m, l + n);
													}
													// Filter gradient gains output gradient times the
													// input value this filter cell met in forward.
													filters[numi * inDepth + numj].setDW(m, n,
															filters[numi * inDepth + numj].getDW(m, n) + w2
																	* t.getMatrixAt(numj).getW(k + filterHeight - 1,
																			l + filterWidth - 1));
													t.getMatrixAt(numj).setDW(k + filterHeight - 1, l + filterWidth - 1,
															t.getMatrixAt(numj).getDW(k + filterHeight - 1,
																	l + filterWidth - 1) + w2
																	* filters[numi * inDepth + numj].getW(m, n));
												}
											}
										}
									}
								}
							}
						} else {
							List < Future<? >> a = new ArrayList < Future<? >> ();
							for(int i = 0; i < filtersPerDepth; i++){
								backpropTasks[i].toReturn = toReturn.getMatrixAt(i);
								backpropTasks[i].t = t;
								// Each task gets a fresh input-sized tensor to hold its share of
								// the input gradient.
								backpropTasks[i].t2 = new Tensor(inWidth, inHeight, inDepth);
								a.add(threadPool.submit(backpropTasks[i]));
							}
							for(Future<?> f : a){
								while(f.get() != null){}
							}
							// Summed serially on this thread after all tasks finish, so t's
							// gradients never see concurrent writes.
							for(int i = 0; i < filtersPerDepth; i++){
								for(int j = 0; j < inDepth; j++){
									for(int k = 0; k < inWidth; k++){
										for(int l = 0; l < inHeight; l++){
											t.getMatrixAt(j).setDW(l, k, t.getMatrixAt(j).getDW(l, k) + backpropTasks[i].t2.getMatrixAt(j).getDW(l, k));
										}
									}
								}
							}
						}
					} catch (Exception e) {
						// Exceptions, including task failures rethrown by get, are handed to the
						// Graph instead of thrown, since this code runs inside its backprop step.
						g.setBackpropException(e);
					}
				}

			});
		}
		// Bias is added through the Graph so its gradient is tracked, and each sum replaces the
		// matching slice in the returned Tensor.
		for (int i = 0; i < filtersPerDepth; i++) {
			toReturn.setMatrixAt(i, g.add(toReturn.getMatrixAt(i), bias.getMatrixAt(i)));
		}

		return toReturn;
	}

	/** Returns the width of the output of this layer */
	public int getOutWidth() {
		return outWidth;
	}

	/** Returns the height of the output of this layer */
	public int getOutHeight() {
		return outHeight;
	}

	/**
	 * Returns the parameters of this ConvLayer in the      
	 * order of the filter Matrices followed by the bias Matrices
	 */
	@Override
	public List<Matrix> getParameters() {
		// Filters come first in index order, then the bias slices.
		List<Matrix> result = new ArrayList<Matrix>();
		for (Matrix l : filters) {
			result.add(l);
		}
		for (Matrix m : bias.getMatrices()) {
			result.add(m);
		}
		return result;
	}

	@Override
	public void resetState() {
		// pass
	}
	
	/**
	 * Reports 1 whenever multithreading is off, whatever pool size is configured.
	 */
	public int getCores(){
		if(!multithreading){
			return 1;
		} else {
			return cores;
		}
	}
	
	public void setCores(int cores) throws Exception{
		// The pool is replaced only while no task is running; the old pool is shut down, which
		// still lets already-queued work finish.
		if(threadPool == null || threadPool.getActiveCount() == 0){
			if(threadPool != null){
				threadPool.shutdown();
			}
			threadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(cores);
			this.cores = cores;
		} else {
			throw new Exception("Can't change core count while thread pool is in use");
		}
	}
	
	public boolean isMultithreading(){
		return multithreading;
	}
	
	public void setMultithreading(boolean mt) throws Exception{
		if(mt == multithreading){
			return;
		}
		if(!mt){
			// Disabling shuts the pool down but keeps the reference; enabling again builds a new
			// pool with the current core count.
			if(threadPool == null || threadPool.getActiveCount() == 0){
				if(threadPool != null){
					threadPool.shutdown();
				}
			} else {
				throw new Exception("Can't disable multithreading while thread pool is in use");
			}
		} else {
			threadPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(cores);
		}
		multithreading = mt;
	}

	@Override
	public void saveState(FileOutputStream fos) throws Exception {
		// Layout: nine 4-byte ints, then the bias, then the filter count and each filter;
		// loadState reads back in this exact order.
		fos.write(ByteConverters.intToBytes(stride));
		fos.write(ByteConverters.intToBytes(inWidth));
		fos.write(ByteConverters.intToBytes(inHeight));
		fos.write(ByteConverters.intToBytes(inDepth));
		fos.write(ByteConverters.intToBytes(filterWidth));
		fos.write(ByteConverters.intToBytes(filterHeight));
		fos.write(ByteConverters.intToBytes(filtersPerDepth));
		fos.write(ByteConverters.intToBytes(outWidth));
		fos.write(ByteConverters.intToBytes(outHeight));

		bias.save(fos);

		fos.write(ByteConverters.intToBytes(filters.length));            
		for(Matrix m : filters){
			m.save(fos);
		}
	}

	@Override
	public void loadState(FileInputStream fis) throws Exception {
		byte[] intBuffer = new byte[4];
		fis.read(intBuffer);
		stride = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		inWidth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		inHeight = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		inDepth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		filterWidth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		filterHeight = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		filtersPerDepth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		outWidth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		outHeight = ByteConverters.bytesToInt(intBuffer);

		bias.load(fis);

		fis.read(intBuffer);
		// The filter count is read from the stream rather than derived, and each filter is
		// allocated at the loaded size before its values are read.
		filters = new Matrix[ByteConverters.bytesToInt(intBuffer)];
		for(int i = 0; i < filters.length; i++){
			filters[i] = new Matrix(filterHeight, filterWidth);
			filters[i].load(fis);
		}
		// Tasks and the shared gradient buffer are rebuilt because they size their buffers from the
		// fields just loaded.
		patchedGradient = new Matrix(inHeight - filterHeight + 1, inWidth - filterWidth + 1);
		tasks = new FilterThread[filtersPerDepth];
		for(int i = 0; i < filtersPerDepth; i++){
			tasks[i] = new FilterThread(i);
		}
		backpropTasks = new BackpropThread[filtersPerDepth];
		for(int i = 0; i < filtersPerDepth; i++){
			backpropTasks[i] = new BackpropThread(i);
		}
	}
}
