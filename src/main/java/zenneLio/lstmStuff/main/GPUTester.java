/*
 * Times a multi-channel strided 2D convolution on the GPU through GPUUtils against a plain CPU
 * loop, then prints both durations and whether the GPU was faster. A random 32-channel 159x119
 * input is convolved at stride 2 with 64 groups of 32 random 5x5 filters. Each group sums over all
 * input channels into one output channel.
 */
package zenneLio.lstmStuff.main;

import java.util.Arrays;
import java.util.Random;

import matrix.Matrix;
import matrix.Tensor;

import zenneLio.lstmStuff.gpu.GPUUtils;

public class GPUTester{
	
	public static void main(String[] args){
		try{
			Random rand = new Random();
			
			Tensor inputs = new Tensor(159, 119, 32);
			
			for(int i = 0; i < inputs.getDepth(); i++){
				inputs.setMatrixAt(i, Matrix.rand(119, 159, 0.08, rand));
			}
			
			int filterWidth = 5;
			int filterHeight = 5;
			Matrix[] filters = new Matrix[32 * 64];
			for(int i = 0; i < filters.length; i++){
				filters[i] = Matrix.rand(5, 5, 0.08, rand);
			}
			
			int stride = 2;
			
			GPUUtils gpu = new GPUUtils();
			
			// Output size is (in - filter) / stride + 1: (159-5)/2+1 = 78 wide and (119-5)/2+1 =
			// 58 high.
			int outWidth = 78;
			int outHeight = 58;
			
			Tensor finalResult = new Tensor(outWidth, outHeight, 64);
			
			// Untimed warm-up run
			gpu.applyFilter(inputs.getMatrices(), filters, stride, outWidth, outHeight);
			
			long time = System.nanoTime();
			for(int i = 0; i < finalResult.getDepth(); i++){
				// Output channel i takes filters i*32 to i*32+31, one per input channel, in the
				// same order the CPU loop indexes them.
				Matrix result = gpu.applyFilter(inputs.getMatrices(), Arrays.copyOfRange(filters, i * inputs.getDepth(),
						i * inputs.getDepth() + inputs.getDepth()),
						stride, outWidth, outHeight);
				
				finalResult.setMatrixAt(i, result);
			}
			long totalGpuTime = System.nanoTime() - time;

			time = System.nanoTime();
			
			for(int i = 0; i < 64; i++){
				for(int j = 0; j < inputs.getDepth(); j++){
					for(int y = 0; y < outHeight; y++){
						for(int x = 0; x < outWidth; x++){
							for(int y2 = 0; y2 < filterHeight; y2++){
								for(int x2 = 0; x2 < filterWidth; x2++){
									double w = inputs.getMatrixAt(j).getW(y * stride + y2, x * stride + x2);
									// The filter is read flipped in both axes, so this computes a
									// true convolution rather than a cross-correlation.
									w *= filters[i * inputs.getDepth() + j].getW(filterHeight - y2 - 1, filterWidth - x2 - 1);
									finalResult.getMatrixAt(i).setW(y, x, finalResult.getMatrixAt(i).getW(y, x) + w);
								}
							}
						}
					}
				}
			}
			
			long totalCpuTime = System.nanoTime() - time;
			
			System.out.println("Total GPU Time = " + Double.toString(totalGpuTime / 1000.0 / 1000.0 / 1000.0) + " seconds");
			System.out.println("Total CPU Time = " + Double.toString(totalCpuTime / 1000.0 / 1000.0 / 1000.0) + " seconds");
			
			// Prints true when the GPU pass took less time.
			System.out.println(totalGpuTime < totalCpuTime);
		}
		catch(Exception e){
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
}
