/*
 * Abstract base for data sets whose inputs and outputs have width, height and depth instead of a
 * flat size, reported on with a ConvNet. As with DataSet, subclasses fill the public fields and
 * supply the report and the output unit to use.
 */
package datastructs;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

import loss.Loss;

import model.ConvNet;

import nonlinearity.Nonlinearity;

import zenneLio.console.main.Console;

public abstract class TensorDataSet implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public TensorDimensions inputDimension;
	public TensorDimensions outputDimension;
	public Loss lossTraining;
	public Loss lossReporting;
	public List<TensorDataSequence> training;
	public List<TensorDataSequence> validation;
	public List<TensorDataSequence> testing;
	
	public abstract void DisplayReport(ConvNet model, Random rng, Console c) throws Exception;
	
	public abstract Nonlinearity getModelOutputUnitToUse();
	
	/**
	 * A plain width, height and depth triple, serializable with its data set.
	 */
	public static class TensorDimensions implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public int width;
		public int height;
		public int depth;
		
		public TensorDimensions(int width, int height, int depth){
			this.width = width;
			this.height = height;
			this.depth = depth;
		}
	}
}
