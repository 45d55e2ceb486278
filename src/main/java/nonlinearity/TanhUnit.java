/*
 * Hyperbolic tangent activation; backward gives 1 - tanh(x)^2 from the input, 1 at x = 0.
 */
package nonlinearity;

public class TanhUnit implements Nonlinearity{
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public double forward(double input){
		return Math.tanh(input);
	}
	
	@Override
	public double backward(double input){
		return 1 - Math.tanh(input) * Math.tanh(input);
	}
}
