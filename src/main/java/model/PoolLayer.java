/*
 * Max-pools a tensor: each depth slice is scanned by a filterWidth by filterHeight window that
 * moves stride cells at a time, and each window yields its largest value. forward records which
 * input cell won each window. When the graph applies backprop, it also registers a step that sends
 * each output gradient back to that cell alone. The layer has no weights, so saving and loading
 * carry only its eight size settings.
 */
package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import zenneLio.utils.math.ByteConverters;

public class PoolLayer implements TensorLayer {
	
	private int stride;
	private int inWidth;
	private int inHeight;
	private int inDepth;
	private int filterWidth;
	private int filterHeight;
	private int outWidth;
	private int outHeight;
	
	public PoolLayer(int stride, int inWidth, int inHeight, int inDepth, int filterWidth, int filterHeight) {
		
		this.stride = stride;
		this.inWidth = inWidth;
		this.inHeight = inHeight;
		this.inDepth = inDepth;
		this.filterHeight = filterHeight;
		this.filterWidth = filterWidth;
		// Integer division drops windows that would run past the edge: inWidth 5, filterWidth 2,
		// stride 2 gives (5 - 2)/2 + 1 = 2 columns, and input column 4 is never read.
		this.outWidth = (inWidth - filterWidth)/stride + 1;
		this.outHeight = (inHeight - filterHeight)/stride + 1;
	}
	
	public Tensor forward(Tensor t, Graph g) throws Exception {
		
		Tensor toReturn = new Tensor(this.outWidth, this.outHeight, this.inDepth);
		// Holds, for each window, row * inWidth + column of the input cell chosen as its maximum,
		// which is that cell's index in its slice's dw, so backprop knows where to send each
		// output gradient.
		Tensor maximums = new Tensor(this.outWidth, this.outHeight, this.inDepth);
		// Sizes are checked before any read, because the loops index from the stored sizes and not
		// from the tensor's own.
		if (t.getDepth() != this.inDepth) { throw new Exception("Invalid tensor depth: Is "+Integer.toString(t.getDepth())+", expected: "+Integer.toString(this.inDepth)); }
		if (t.getWidth() != this.inWidth) { throw new Exception("Invalid tensor width: Is "+Integer.toString(t.getWidth())+", expected: "+Integer.toString(this.inWidth)); }
		if (t.getHeight() != this.inHeight) { throw new Exception("Invalid tensor height: Is "+Integer.toString(t.getHeight())+", expected: "+Integer.toString(this.inHeight)); }
		for (int j = 0; j < this.inDepth; j++) {
			for (int k = 0; k < this.outHeight; k++) {
				for (int l = 0; l < this.outWidth; l++) {
					// The window for output row k, column l starts at input row k*stride, column
					// l*stride.
					double maximum = -1000000; int maxM = -1, maxN = -1;
					for (int m = 0; m < this.filterHeight; m++) {
						for (int n = 0; n < this.filterWidth; n++) {
							double value = t.getMatrixAt(j).getW(k*this.stride+m, l*this.stride+n);
							// The strict comparison keeps the first maximum in row-major window
							// order when values tie.
							if (value > maximum) {
								maximum = value;
								maxM = k*this.stride+m;
								maxN = l*this.stride+n;
							}
						}
					}
					toReturn.getMatrixAt(j).setW(k, l, maximum);
					maximums.getMatrixAt(j).setW(k, l, maxM*this.inWidth+maxN);
				}
			}
		}
		if (g.applyBackprop()) {
			// This step runs later, after the output's dw has been filled, and it reads the
			// toReturn and maximums captured here.
			g.addBackprop(new Runnable() {
				 public void run() {
					 for (int j = 0; j < inDepth; j++) {
						for (int k = 0; k < outHeight; k++) {
							for (int l = 0; l < outWidth; l++) {
								// Overlapping windows add their gradients, and cells that are no
								// window's maximum receive no gradient from this layer.
								t.getMatrixAt(j).dw[(int)maximums.getMatrixAt(j).getW(k, l)] += toReturn.getMatrixAt(j).getDW(k, l);
							}
						}
					 }
				 }
			});
		}
		return toReturn;
	}

	@Override
	public void resetState() { }

	/**
	 * A pooling layer has nothing to train, so callers get null here.
	 */
	@Override
	public List<Matrix> getParameters() { return null; }

	@Override
	public void saveState(FileOutputStream fos) throws Exception {
		
		// Writes eight ints in a fixed order, and loadState reads them back in the same order.
		fos.write(ByteConverters.intToBytes(this.stride));
		fos.write(ByteConverters.intToBytes(this.inWidth));
		fos.write(ByteConverters.intToBytes(this.inHeight));
		fos.write(ByteConverters.intToBytes(this.inDepth));
		fos.write(ByteConverters.intToBytes(this.filterWidth));
		fos.write(ByteConverters.intToBytes(this.filterHeight));
		fos.write(ByteConverters.intToBytes(this.outWidth));
		fos.write(ByteConverters.intToBytes(this.outHeight));
	}

	@Override
	public void loadState(FileInputStream fis) throws Exception {
		
		byte[] intBuffer = new byte[4];
		fis.read(intBuffer);
		this.stride = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		this.inWidth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		this.inHeight = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		this.inDepth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		this.filterWidth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		this.filterHeight = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		// The output sizes are taken as stored and are not recomputed from the other settings.
		this.outWidth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		this.outHeight = ByteConverters.bytesToInt(intBuffer);
	}
}
