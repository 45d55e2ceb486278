/*
 * Contract for layers that map a tensor to a tensor, with optional backprop through a graph,
 * resettable state, parameters and stream persistence.
 */
package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import matrix.Matrix;
import matrix.Tensor;

public interface TensorLayer {
	
	public Tensor forward(Tensor t, Graph g) throws Exception;
	public void resetState();
	public List<Matrix> getParameters();
	public void saveState(FileOutputStream fos) throws Exception;
	public void loadState(FileInputStream fis) throws Exception;
}
