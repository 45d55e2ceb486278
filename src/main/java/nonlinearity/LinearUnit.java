/*
 * Identity activation: passes values through with derivative 1, for raw scores fed to a loss.
 */
package nonlinearity;

public class LinearUnit implements Nonlinearity{
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public double forward(double input){
		return input;
	}
	
	@Override
	public double backward(double input){
		return 1;
	}
}
