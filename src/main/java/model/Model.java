package model;

import autodiff.Graph;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import matrix.Matrix;

/** This is the top-level interface of all model classes */
public interface Model {
	
	/** Returns the output given an input and a graph */
	public Matrix forward(Matrix input, Graph g) throws Exception;
	
	/** Resets the forward state of the model */
	public void resetState();
	
	/** Returns references to all parameters of the model */
	public List<Matrix> getParameters();
	
	/** Saves the state of the model */
	public void saveState(FileOutputStream fos) throws Exception;
	
	/** Loads the state of the model */
	public void loadState(FileInputStream fis) throws Exception;

}
