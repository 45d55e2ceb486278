/*
 * Reshapes a tensor of fixed width, height and depth into one column vector, and on backprop
 * copies the vector's gradients back to the input cells they came from. The shape is checked on
 * each forward call; only the three dimensions are saved and restored, with outSize recomputed on
 * load.
 */
package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

import zenneLio.utils.math.ByteConverters;

//Flattens out a tensor along depth, width then height
public class ConvFlatten implements TensorLayer {
	
	private int inWidth;
	private int inHeight;
	private int inDepth;
	
	private int outSize;
	
	public ConvFlatten(int inWidth, int inHeight, int inDepth){
		outSize = inWidth * inHeight * inDepth;
		this.inWidth = inWidth;
		this.inHeight = inHeight;
		this.inDepth = inDepth;
	}

	@Override
	public Tensor forward(final Tensor t, Graph g) throws Exception {
		
		// A mismatch throws before anything is built, since the loops below run over the
		// configured sizes.
		if(t.getDepth() != inDepth){
			throw new Exception("Invalid tensor depth: Is " + Integer.toString(t.getDepth()) + ", expected: " + Integer.toString(inDepth));
		}
		if(t.getWidth() != inWidth){
			throw new Exception("Invalid tensor width: Is " + Integer.toString(t.getWidth()) + ", expected: " + Integer.toString(inWidth));
		}
		if(t.getHeight() != inHeight){
			throw new Exception("Invalid tensor height: Is " + Integer.toString(t.getHeight()) + ", expected: " + Integer.toString(inHeight));
		}
		
		// The slice this creates is replaced by outMatrix below.
		final Tensor toReturn = new Tensor(1, outSize, 1);
		Matrix outMatrix = new Matrix(outSize);
		
		int loc = 0;
		// Order is depth, then column, then row: for width 2, height 3, depth 2, slice 0 column 0
		// fills loc 0 to 2, column 1 fills 3 to 5, and slice 1 starts at loc 6.
		for(int k = 0;k < inDepth;k++){
			for(int i = 0;i < inWidth;i++){
				for(int j = 0;j < inHeight;j++){
					outMatrix.setW(loc, 0, t.getMatrixAt(k).getW(j, i));
					loc++;
				}
			}
		}
		
		toReturn.setMatrixAt(0, outMatrix);
		
		if(g.applyBackprop()){
			g.addBackprop(new Runnable() {
				@Override
				public void run() {
					Matrix inMatrix = toReturn.getMatrixAt(0);
					int loc = 0;
					// Walks the same order as the forward loop, so each loc maps back to the cell
					// it came from.
					for(int k = 0;k < inDepth;k++){
						for(int i = 0;i < inWidth;i++){
							for(int j = 0;j < inHeight;j++){
								t.getMatrixAt(k).setDW(j, i, inMatrix.getDW(loc, 0));
								loc++;
							}
						}
					}
				}
			});
		}
		
		return toReturn;
	}
	
	public int getOutSize(){
		return outSize;
	}

	@Override
	public void resetState() {		
	}

	@Override
	public List<Matrix> getParameters() {
		return null;
	}

	@Override
	public void saveState(FileOutputStream fos) throws Exception {
		// Written as depth, height, width; loadState reads them in this same order.
		fos.write(ByteConverters.intToBytes(inDepth));
		fos.write(ByteConverters.intToBytes(inHeight));
		fos.write(ByteConverters.intToBytes(inWidth));
	}

	@Override
	public void loadState(FileInputStream fis) throws Exception {
		byte[] intBuffer = new byte[4];
		fis.read(intBuffer);
		inDepth = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		inHeight = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		inWidth = ByteConverters.bytesToInt(intBuffer);
		outSize = inWidth * inHeight * inDepth;
	}

}
