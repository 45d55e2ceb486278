/*
 * A stack of depth matrices, each height rows by width columns, addressed as (x, y, z) with x the
 * column, y the row and z the slice. It saves to a file stream as three int dimensions followed by
 * each matrix's own saved form, and load reads back that same layout.
 */
package matrix;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;

import zenneLio.utils.math.ByteConverters;

public class Tensor implements Serializable{
	
	private Matrix[] matrices;
	private int width;
	private int height;
	private int depth;
	
	public Tensor(int width, int height, int depth){
		this.width = width;
		this.height = height;
		this.depth = depth;
		matrices = new Matrix[depth];
		for(int i = 0;i < depth;i++){
			matrices[i] = new Matrix(height, width);
		}
	}
	
	public Matrix[] getMatrices(){
		return matrices;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	public int getDepth(){
		return depth;
	}
	
	public Matrix getMatrixAt(int z){
		// Out-of-range indexes give null instead of throwing.
		if(z >= 0 && z < matrices.length){
			return matrices[z];
		}else{
			return null;
		}
	}
	
	public void setMatrixAt(int z, Matrix m){
		// Out-of-range indexes are ignored.
		if(z >= 0 && z < matrices.length){
			matrices[z] = m;
		}
	}
	
	public double getValueAt(int x, int y, int z){
		// Arguments go in (y, x) order, matching the (height, width) shape each slice was built
		// with.
		return matrices[z].getW(y, x);
	}
	
	public void setValueAt(int x, int y, int z, double val){
		matrices[z].setW(y, x, val);
	}
	
	public void save(FileOutputStream fos) throws Exception{
		//Write dimensions
		fos.write(ByteConverters.intToBytes(width));
		fos.write(ByteConverters.intToBytes(height));
		fos.write(ByteConverters.intToBytes(depth));
		
		for(Matrix m : matrices){
			m.save(fos);
		}
	}
	
	public void load(FileInputStream fis) throws Exception{
		byte[] intBuffer = new byte[4];
		
		//Read dimensions
		fis.read(intBuffer);
		width = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		height = ByteConverters.bytesToInt(intBuffer);
		fis.read(intBuffer);
		depth = ByteConverters.bytesToInt(intBuffer);
		
		// The stream's dimensions replace the old ones, so every slice is rebuilt at the loaded
		// shape before reading its data.
		matrices = new Matrix[depth];

		for(int i = 0;i < matrices.length;i++){
			matrices[i] = new Matrix(height, width);
			matrices[i].load(fis);
		}
	}
	

}
