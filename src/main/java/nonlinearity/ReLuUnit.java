/*
 * Rectified linear activation: zero at or below zero, with derivative 0 there, including exactly
 * 0.
 */
package nonlinearity;

public class ReLuUnit implements Nonlinearity{
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public double forward(double input){
		return input > 0 ? input : 0;
	}
	
	@Override
	public double backward(double input){
		return input > 0 ? 1 : 0;
	}
}
