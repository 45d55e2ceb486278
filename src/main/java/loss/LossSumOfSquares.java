/*
 * measure and backward skip the same masked outputs, so a masked output adds neither loss nor
 * gradient.
 */
package loss;

import matrix.Matrix;

/**
 * Half the sum of squared differences. A target of negative infinity marks an output the loss
 * skips.
 */
public class LossSumOfSquares implements Loss{
	
	private static final long serialVersionUID = 1L;
	
	@Override
	public double measure(Matrix predicted, Matrix target) throws Exception{
		double sum = 0;
		for(int i = 0;i < target.w.length;i++){
			if(target.w[i] != Double.NEGATIVE_INFINITY){
				double errDelta = predicted.w[i] - target.w[i];
				// The 0.5 makes the gradient exactly predicted - target: predicted 3 and target 1
				// give loss 2 and gradient 2.
				sum += 0.5 * errDelta * errDelta;
			}
		}
		return sum;
	}
	
	@Override
	public void backward(Matrix predicted, Matrix target) throws Exception{
		for(int i = 0;i < target.w.length;i++){
			if(target.w[i] != Double.NEGATIVE_INFINITY){
				predicted.dw[i] += predicted.w[i] - target.w[i];
			}
		}
	}
}
