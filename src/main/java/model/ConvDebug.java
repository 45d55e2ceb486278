/*
 * A pass-through debugging layer: it prints each input slice on the forward pass when forward is
 * set, and when backprop is on it queues a task that prints each slice's gradients. If crash is
 * set, the process exits after either print.
 */
package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

public class ConvDebug implements TensorLayer {
	
	private boolean crash = false;
	private boolean forward;
	
	public ConvDebug(boolean crash, boolean forward){
		this.crash = crash;
		this.forward = forward;
	}

	@Override
	public Tensor forward(Tensor input, Graph g) throws Exception {
		if(forward){
			
			for(int i = 0;i < input.getDepth();i++){
				
				System.out.println(input.getMatrixAt(i).toString() + "\n");
				
			}
		
			if(crash){
				System.exit(0);
			}
		
		}
		
		// The input object itself is returned, so the gradients printed later are those that
		// downstream layers wrote into these same matrices.
		if(g.applyBackprop()){
			g.addBackprop(new Runnable() {
				@Override
				public void run() {
					
					for(int i = 0;i < input.getDepth();i++){
						
						System.out.println(input.getMatrixAt(i).dwToString() + "\n");
						
					}
					
					if(crash){
						System.exit(0);
					}
					
				}
			});
		}
		
		return input;
	}

	@Override
	public void resetState() {
	}

	@Override
	public List<Matrix> getParameters() {
		return null;
	}

	@Override
	public void saveState(FileOutputStream fos) throws Exception {
	}

	@Override
	public void loadState(FileInputStream fis) throws Exception {
	}

}
