/*
 * Holds one ordered list of input and target steps, serializable with its data set.
 */
package datastructs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataSequence implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public List<DataStep> steps = new ArrayList<DataStep>();
}
