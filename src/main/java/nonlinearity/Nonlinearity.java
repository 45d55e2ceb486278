/*
 * Serializable scalar activation function paired with its backward derivative.
 */
package nonlinearity;

import java.io.Serializable;

public interface Nonlinearity extends Serializable {
	
	public double forward(double input);
	public double backward(double input);
}
