/*
 * Turns CifarLoader images into one-hot labelled tensor steps for softmax training, grouped into
 * sequences of about maxImagesPerSequence images. Each image becomes a 32x32x3 input paired with a
 * 10-wide target whose only 1 sits at the image's category index.
 */
package datasets;

import datastructs.TensorDataSequence;
import datastructs.TensorDataSet;
import datastructs.TensorDataStep;

import java.util.ArrayList;
import java.util.Random;

import loss.LossSoftmax;

import matrix.Tensor;

import model.ConvNet;

import nonlinearity.LinearUnit;
import nonlinearity.Nonlinearity;

import zenneLio.console.main.Console;

import util.CifarLoader;

public class CifarDataset extends TensorDataSet
{
	private static final long serialVersionUID = 1L;

	public CifarDataset(CifarLoader loader,int maxImagesPerSequence)
	{
		this.inputDimension = new TensorDimensions(32,32,3);
		this.outputDimension = new TensorDimensions(1, 10, 1);
		
		this.lossTraining = new LossSoftmax();
		this.lossReporting = new LossSoftmax();
		
		this.training = new ArrayList<TensorDataSequence>();
		this.training.add(new TensorDataSequence());
		
		for(int i=0;i<loader.getImageCount();i++)
		{
			Tensor output = new Tensor(1, 10, 1);
			output.getMatrixAt(0).w[loader.getCategory(i)] = 1.0;
			
			this.training.get(this.training.size()-1).addDataStep(new TensorDataStep(CifarLoader.asTensor(loader.getImage(i)), output));
			
			// The split check runs after image i is added, so with maxImagesPerSequence 100 the
			// first sequence holds images 0 to 100 (101 images) and later ones hold 100 each; a
			// value of 0 throws on the modulo.
			if(i%maxImagesPerSequence == 0 && i!= 0) this.training.add(new TensorDataSequence()); //Start a new sequence every maxImagesPerSequence images
		}
	}
	
	@Override
	public void DisplayReport(ConvNet model, Random rng, Console c) throws Exception 
	{
	}

	@Override
	public Nonlinearity getModelOutputUnitToUse() 
	{
		return new LinearUnit();
	}

}
