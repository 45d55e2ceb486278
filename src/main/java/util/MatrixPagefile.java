/*
 * Keeps Matrix objects as numbered files in one folder, each holding cols and rows as ints, then
 * the w, dw and stepCache arrays as doubles. writeMatrix hands out indices counting up from 1,
 * readMatrix rebuilds a Matrix from an index, and updateMatrix rewrites a file that already
 * exists. With the 4-byte int and 8-byte double reads in readMatrix, a 2 by 3 matrix takes 8 + 3 *
 * 6 * 8 = 152 bytes.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import matrix.Matrix;

import zenneLio.utils.math.ByteConverters;

public class MatrixPagefile
{
	private File folder;
	
	/**
	 * Last index handed out; the first file is matrix1.mat.
	 */
	private int temp = 0;
	
	/**
	 * Entries directly in an existing folder are deleted, so files from an earlier run can't be
	 * read under the new indices.
	 */
	public MatrixPagefile(File folder) throws Exception
	{
		if(folder.exists())
		{
			for(File f : folder.listFiles())
				f.delete();
		}
		else
		{
			folder.mkdir();
		}
		this.folder = folder;
	}
	
	public void updateMatrix(Matrix m, int index) throws Exception
	{
		File matrixFile = new File(folder + "/matrix" + Integer.toString(index) + ".mat");
		
		// Only an index already written may be updated.
		if(!matrixFile.exists())
			throw new FileNotFoundException();
		
		matrixFile.delete();
		
		FileOutputStream fos = new FileOutputStream(matrixFile);
		fos.write(ByteConverters.intToBytes(m.cols));
		fos.write(ByteConverters.intToBytes(m.rows));
		for(double d : m.w)
		{
			fos.write(ByteConverters.doubleToBytes(d));
			fos.flush();
		}
		for(double d : m.dw)
		{
			fos.write(ByteConverters.doubleToBytes(d));
			fos.flush();
		}
		for(double d : m.stepCache)
		{
			fos.write(ByteConverters.doubleToBytes(d));
			fos.flush();
		}
		fos.close();
	}
	
	public int writeMatrix(Matrix m) throws Exception
	{
		temp++;
		
		File matrixFile = new File(folder + "/matrix" + Integer.toString(temp) + ".mat");
		
		FileOutputStream fos = new FileOutputStream(matrixFile);
		fos.write(ByteConverters.intToBytes(m.cols));
		fos.write(ByteConverters.intToBytes(m.rows));
		for(double d : m.w)
		{
			fos.write(ByteConverters.doubleToBytes(d));
			fos.flush();
		}
		for(double d : m.dw)
		{
			fos.write(ByteConverters.doubleToBytes(d));
			fos.flush();
		}
		for(double d : m.stepCache)
		{
			fos.write(ByteConverters.doubleToBytes(d));
			fos.flush();
		}
		fos.close();
		return temp;
	}
	
	public Matrix readMatrix(int location) throws Exception
	{
		File matrixFile = new File(folder + "/matrix" + Integer.toString(location) + ".mat");
		
		if(!matrixFile.exists())
			throw new FileNotFoundException();
		
		FileInputStream fis = new FileInputStream(matrixFile);
		byte[] tempIntBytes = new byte[4];
		byte[] tempDoubleBytes = new byte[8];
		fis.read(tempIntBytes);
		// Columns come before rows, the order the writers use; each array then holds rows * colums
		// entries, so the writers need w, dw and stepCache to have that length.
		int colums = ByteConverters.bytesToInt(tempIntBytes);
		fis.read(tempIntBytes);
		int rows = ByteConverters.bytesToInt(tempIntBytes);
		
		double[] w = new double[rows * colums];
		for(int i = 0; i < w.length; i++)
		{
			fis.read(tempDoubleBytes);
			w[i] = ByteConverters.bytesToDouble(tempDoubleBytes);
		}
		
		double[] dw = new double[rows * colums];
		for(int i = 0; i < dw.length; i++)
		{
			fis.read(tempDoubleBytes);
			dw[i] = ByteConverters.bytesToDouble(tempDoubleBytes);
		}
		
		double[] stepCache = new double[rows * colums];
		for(int i = 0; i < stepCache.length; i++)
		{
			fis.read(tempDoubleBytes);
			stepCache[i] = ByteConverters.bytesToDouble(tempDoubleBytes);
		}
		
		fis.close();
		Matrix toReturn = new Matrix(rows, colums);
		toReturn.w = w;
		toReturn.dw = dw;
		toReturn.stepCache = stepCache;
		return toReturn;
	}
}
