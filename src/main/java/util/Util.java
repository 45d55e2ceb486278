/*
 * Samples an index from a discrete probability vector.
 */
package util;

import java.util.Random;

import matrix.Matrix;

public class Util{
	
	/** Draws an index with the probabilities held in probs.w */
	public static int pickIndexFromRandomVector(Matrix probs, Random rng){
		double r = rng.nextDouble();
		double cumulative = 0;
		for(int i = 0;i < probs.w.length;i++){
			cumulative += probs.w[i];
			// probs [0.2, 0.5, 0.3] with r = 0.6 give running totals 0.2 then 0.7, so index 1.
			if(r < cumulative){
				return i;
			}
		}
		// Reached only if rounding keeps the total at or below r.
		return probs.w.length - 1;
	}
}
