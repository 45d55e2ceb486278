/*
 * Logistic activation; backward rebuilds sigmoid(x)(1 - sigmoid(x)) from the input, 0.25 at x = 0.
 */
package nonlinearity;

public class SigmoidUnit implements Nonlinearity{
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public double forward(double input){
		return 1 / (1 + Math.exp(-input));
	}
	
	@Override
	public double backward(double input){
		return forward(input) * (1 - forward(input));
	}
}
