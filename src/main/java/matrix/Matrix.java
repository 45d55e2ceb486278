/*
 * Stores a matrix's values, their gradients and optimizer scratch space as flat row-major arrays,
 * with element (r, c) at r * cols + c. Graph operations read w and add into dw. save and load
 * write and restore the shape and w only, big-endian through ByteConverters, so dw and stepCache
 * never reach a file.
 */
package matrix;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Random;

import zenneLio.utils.math.ByteConverters;

/**
 * Row-major matrix of weights with their gradients. stepCache is twice as long as w: RMSProp uses
 * the first half, Adam keeps its second moment in the second half.
 */
public class Matrix implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public int rows;
	public int cols;
	public double[] w;
	public double[] dw;
	public double[] stepCache;
	
	public Matrix(int rows, int cols){
		this.rows = rows;
		this.cols = cols;
		// All three arrays start zeroed.
		this.w = new double[rows * cols];
		this.dw = new double[rows * cols];
		this.stepCache = new double[2 * rows * cols];
	}
	
	/** A dim x 1 column */
	public Matrix(int dim){
		this(dim, 1);
	}
	
	public static Matrix rand(int rows, int cols, double initParamsStdDev, Random rng){
		Matrix result = new Matrix(rows, cols);
		for(int i = 0;i < result.w.length;i++){
			// Gaussian with mean 0 and standard deviation initParamsStdDev.
			result.w[i] = rng.nextGaussian() * initParamsStdDev;
		}
		return result;
	}
	
	public double getW(int row, int col){
		return w[row * cols + col];
	}
	
	public void setW(int row, int col, double val){
		w[row * cols + col] = val;
	}
	
	public double getDW(int row, int col){
		return dw[row * cols + col];
	}
	
	public void setDW(int row, int col, double val){
		dw[row * cols + col] = val;
	}
	
	@Override
	public Matrix clone(){
		Matrix result = new Matrix(rows, cols);
		result.w = w.clone();
		result.dw = dw.clone();
		result.stepCache = stepCache.clone();
		return result;
	}
	
	@Override
	public String toString(){
		return toString(w);
	}
	
	public String dwToString(){
		return toString(dw);
	}
	
	private String toString(double[] values){
		StringBuilder result = new StringBuilder();
		for(int r = 0;r < rows;r++){
			for(int c = 0;c < cols;c++){
				result.append(String.format("%.5f", values[r * cols + c])).append("\t");
			}
			result.append("\n");
		}
		return result.toString();
	}
	
	/**
	 * Layout is rows and cols as ints, then w as doubles. load reads back in the same order.
	 */
	public void save(FileOutputStream fos) throws Exception{
		fos.write(ByteConverters.intToBytes(rows));
		fos.write(ByteConverters.intToBytes(cols));
		// A 2x3 matrix writes 4 + 4 + 6 * 8 = 56 bytes.
		byte[] buffer = new byte[w.length * 8];
		for(int i = 0;i < w.length;i++){
			System.arraycopy(ByteConverters.doubleToBytes(w[i]), 0, buffer, i * 8, 8);
		}
		fos.write(buffer);
	}
	
	/**
	 * The matrix takes the stored shape, as Tensor.load does.
	 */
	public void load(FileInputStream fis) throws Exception{
		byte[] intBuffer = new byte[4];
		fis.read(intBuffer);
		int newRows = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		int newCols = ByteConverters.bytesToInt(intBuffer);
		// Arrays are reallocated only when the element count changes: loading a 3x2 into a 2x3
		// keeps the arrays, including their dw and stepCache, and just takes the new shape.
		if(newRows * newCols != w.length){
			w = new double[newRows * newCols];
			dw = new double[newRows * newCols];
			stepCache = new double[2 * newRows * newCols];
		}
		rows = newRows;
		cols = newCols;
		// Sized after any reallocation, so exactly rows * cols doubles are read.
		byte[] buffer = new byte[w.length * 8];
		fis.read(buffer);
		byte[] doubleBuffer = new byte[8];
		for(int i = 0;i < w.length;i++){
			System.arraycopy(buffer, i * 8, doubleBuffer, 0, 8);
			w[i] = ByteConverters.bytesToDouble(doubleBuffer);
		}
	}
}
