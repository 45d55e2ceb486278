/*
 * Trains a small convolutional net to map five 16×16 RGB images to matching target images, then
 * writes the net's output for the first image to a PNG. Each input/target pair is a one-step
 * sequence in a TensorDataSet. NewTrainer trains on that set with Adam and sum-of-squares loss,
 * saving to a file it resumes from when the file already exists. The saved network is then
 * reloaded and run on the first image with a non-recording graph.
 */
package zenneLio.lstmStuff.main;

import autodiff.Graph;

import datastructs.TensorDataSequence;
import datastructs.TensorDataSet;
import datastructs.TensorDataStep;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

import loss.LossSumOfSquares;

import matrix.Tensor;

import model.ConvLayer;
import model.ConvNet;
import model.ConvNonlinLayer;
import model.PoolLayer;

import nonlinearity.Nonlinearity;
import nonlinearity.ReLuUnit;
import nonlinearity.TanhUnit;

import zenneLio.console.main.Console;

import trainer.Adam;
import trainer.NewTrainer;

import util.CifarLoader;
import util.FileIO;

public class ConvBackpropTest
{
	public static void main(String[] args)
	{
		try
		{
			BufferedImage img = ImageIO.read(new File("conv test/bookshelf.png"));
			BufferedImage img2 = ImageIO.read(new File("conv test/cobblestone.png"));
			BufferedImage img3 = ImageIO.read(new File("conv test/diamond_block.png"));
			BufferedImage img4 = ImageIO.read(new File("conv test/diamond_ore.png"));
			BufferedImage img5 = ImageIO.read(new File("conv test/planks_oak.png"));
			Tensor t = CifarLoader.asTensor(img);
			Tensor t2 = CifarLoader.asTensor(img2);
			Tensor t3 = CifarLoader.asTensor(img3);
			Tensor t4 = CifarLoader.asTensor(img4);
			Tensor t5 = CifarLoader.asTensor(img5);
			
			Tensor t2_a = CifarLoader.asTensor(ImageIO.read(new File("conv test/convbackpropwantedoutput.png")));
			Tensor t2_a2 = CifarLoader.asTensor(ImageIO.read(new File("conv test/convbackpropwantedoutput2.png")));
			Tensor t2_a3 = CifarLoader.asTensor(ImageIO.read(new File("conv test/convbackpropwantedoutput3.png")));
			Tensor t2_a4 = CifarLoader.asTensor(ImageIO.read(new File("conv test/convbackpropwantedoutput4.png")));
			Tensor t2_a5 = CifarLoader.asTensor(ImageIO.read(new File("conv test/convbackpropwantedoutput5.png")));
			
			NewTrainer nt = new NewTrainer(new Adam(0.9, 0.999, 0.1));
			ConvNet cnm = new ConvNet();
			// 16×16×3 input with 5×5 kernels gives (16−5)+1 = 12, and 2×2 pooling gives 6, which
			// matches the 6×6×3 output dimension set below.
			ConvLayer cl = new ConvLayer(1, 16, 16, 3, 5, 5, 3, 0.008, new Random());
			cnm.addLayer(cl);
			cnm.addLayer(new ConvNonlinLayer(new ReLuUnit()));
			cnm.addLayer(new PoolLayer(2, 12, 12, 3, 2, 2));
			// Reporting does nothing here; the set asks for a tanh output unit.
			TensorDataSet tsd = new TensorDataSet()
			{
				private static final long serialVersionUID = 1L;
				
				@Override
				public void DisplayReport(ConvNet model, Random rng, Console c) throws Exception
				{
				}
				
				@Override
				public Nonlinearity getModelOutputUnitToUse()
				{
					return new TanhUnit();
				}
			};
			// Five separate sequences, each later given exactly one input/target step.
			tsd.training = new ArrayList<TensorDataSequence>();
			tsd.training.add(new TensorDataSequence());
			tsd.training.add(new TensorDataSequence());
			tsd.training.add(new TensorDataSequence());
			tsd.training.add(new TensorDataSequence());
			tsd.training.add(new TensorDataSequence());
			tsd.inputDimension = new TensorDataSet.TensorDimensions(16, 16, 3);
			tsd.outputDimension = new TensorDataSet.TensorDimensions(6, 6, 3);
			tsd.lossTraining = new LossSumOfSquares();
			tsd.lossReporting = new LossSumOfSquares();
			tsd.training.get(0).addDataStep(new TensorDataStep(t, t2_a));
			tsd.training.get(1).addDataStep(new TensorDataStep(t2, t2_a2));
			tsd.training.get(2).addDataStep(new TensorDataStep(t3, t2_a3));
			tsd.training.get(3).addDataStep(new TensorDataStep(t4, t2_a4));
			tsd.training.get(4).addDataStep(new TensorDataStep(t5, t2_a5));
			// The resume flag is true only when the save file already exists, so repeated runs
			// continue from earlier training.
			nt.trainConvNet(cnm, 1e-3, 10, tsd, 1000, "conv test/aaaaaaaaaaaaaa.ser", new File("conv test/aaaaaaaaaaaaaa.ser").exists(), true,
					new Random(), null);
			// The output image is produced from the weights as saved to the file, not directly
			// from the trainer's in-memory state.
			FileIO.loadNeuralNetwork("conv test/aaaaaaaaaaaaaa.ser", cnm);
			Tensor t3_b = cnm.forward(t, new Graph(false));
			ImageIO.write(CifarLoader.asImage(t3_b), "png", new File("conv test/convbackpropoutput.png"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Multiplies every entry of every depth slice in place and returns the same tensor; d = 0.5
	 * halves each value.
	 */
	public static Tensor a(Tensor t, double d)
	{
		for (int i = 0; i < t.getDepth(); i++)
			for (int j = 0; j < t.getMatrixAt(i).w.length; j++)
				t.getMatrixAt(i).w[j] *= d;
		return t;
	}
}
