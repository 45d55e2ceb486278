/*
 * Abstract base for sequence data sets: subclass constructors fill the public dimensions, both
 * losses and the sequence lists, and subclasses supply the report and the output unit a model
 * should end with. TextGenerationUnbroken fills training only, leaving validation and testing
 * null.
 */
package datastructs;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

import loss.Loss;

import model.Model;

import nonlinearity.Nonlinearity;

import zenneLio.console.main.Console;

public abstract class DataSet implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public int inputDimension;
	public int outputDimension;
	public Loss lossTraining;
	public Loss lossReporting;
	public List<DataSequence> training;
	public List<DataSequence> validation;
	public List<DataSequence> testing;
	
	public abstract void DisplayReport(Model model, Random rng, Console c) throws Exception;
	
	public abstract Nonlinearity getModelOutputUnitToUse();
}
