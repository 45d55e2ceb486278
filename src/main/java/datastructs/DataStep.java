/*
 * Wraps one step's input and optional target vectors as column matrices.
 */
package datastructs;

import java.io.Serializable;

import matrix.Matrix;

public class DataStep implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public Matrix input = null;
	public Matrix targetOutput = null;
	
	/**
	 * Both become columns; a null target stays null.
	 */
	public DataStep(double[] input, double[] targetOutput){
		// The given arrays replace w rather than being copied, so the Matrix and the caller share
		// them.
		this.input = new Matrix(input.length);
		this.input.w = input;
		if(targetOutput != null){
			this.targetOutput = new Matrix(targetOutput.length);
			this.targetOutput.w = targetOutput;
		}
	}
}
