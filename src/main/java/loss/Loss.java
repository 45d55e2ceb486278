/*
 * Scores a predicted matrix against a target and runs the matching backward step.
 */
package loss;

import java.io.Serializable;

import matrix.Matrix;

public interface Loss extends Serializable {
	
	public double measure(Matrix predicted, Matrix target) throws Exception;
	
	public void backward(Matrix predicted, Matrix target) throws Exception;

}
