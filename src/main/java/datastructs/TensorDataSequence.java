/*
 * Ordered, serializable list of TensorDataStep entries, read by zero-based index and grown by
 * appending.
 */
package datastructs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TensorDataSequence implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<TensorDataStep> steps;
	
	public TensorDataSequence(){
		steps = new ArrayList<TensorDataStep>();
	}
	
	public TensorDataSequence(List<TensorDataStep> steps){
		// The caller's list is kept, not copied, so appends here also change that list.
		this.steps = steps;
	}
	
	public void addDataStep(TensorDataStep tdp){
		steps.add(tdp);
	}

	public TensorDataStep getDataStep(int indx) {
		return steps.get(indx);
	}
	
	public int getSequenceLength(){
		return steps.size();
	}
	
}
