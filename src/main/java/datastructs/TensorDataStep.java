/*
 * Pairs an input Tensor with an optional target Tensor for one step; the array constructor stacks
 * matrices into tensors, one matrix per depth slice.
 */
package datastructs;

import java.io.Serializable;

import matrix.Matrix;
import matrix.Tensor;

public class TensorDataStep implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public Tensor input = null;
	public Tensor targetOutput = null;
	
	public TensorDataStep(){
		
	}
	
	public TensorDataStep(Tensor input, Tensor targetOutput) {
		this.input = input;
		this.targetOutput = targetOutput;
	}
	
	//No tensor version
	public TensorDataStep(Matrix[] input, Matrix[] targetOutput){
		// Shape comes from the first matrix's cols and rows; the given matrices then replace the
		// fresh slices rather than being copied.
		this.input = new Tensor(input[0].cols, input[0].rows, input.length);
		for(int i = 0;i < input.length;i++){
			this.input.setMatrixAt(i, input[i]);
		}
		// A null target leaves targetOutput null.
		if(targetOutput != null){
			this.targetOutput = new Tensor(targetOutput[0].cols, targetOutput[0].rows, targetOutput.length);
			for(int i = 0;i < targetOutput.length;i++){
				this.targetOutput.setMatrixAt(i, targetOutput[i]);
			}
		}
	}

}
