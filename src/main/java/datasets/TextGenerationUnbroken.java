/*
 * Builds next-character training sequences from one text file and samples text from a model
 * trained on them. The constructor reads the file, makes a sorted vocabulary that fixes each
 * character's one-hot index, then cuts sequenceCount random windows whose steps pair each
 * character with the one after it. generateText and DisplayReport run the model forward without
 * backprop, feeding each chosen character back in as the next input.
 */
package datasets;

import autodiff.Graph;

import datastructs.DataSequence;
import datastructs.DataSet;
import datastructs.DataStep;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import loss.LossSoftmax;

import matrix.Matrix;

import model.Model;

import nonlinearity.LinearUnit;
import nonlinearity.Nonlinearity;

import zenneLio.console.main.Console;

import util.Util;

/**
 * Unbroken stretches of one text file, each step a character whose target is the next one.
 */
public class TextGenerationUnbroken extends DataSet
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so setting it changes the report of every instance.
	 */
	public static boolean reportPerplexity = true;
	public static int reportSequenceLength = 100;
	
	/** Every distinct character of the file, in sorted order */
	private List<Character> vocabulary = new ArrayList<Character>();
	
	public TextGenerationUnbroken(String path, int sequenceCount, int minSequenceLength, int maxSequenceLength, Random rng) throws Exception
	{
		// Decoded with the platform default charset, and the whole file is held in memory.
		String text = new String(Files.readAllBytes(Paths.get(path)));
		
		// A TreeSet keeps characters in code order, so index 0 is the lowest character in the
		// file.
		TreeSet<Character> chars = new TreeSet<Character>();
		for(char ch : text.toCharArray())
			chars.add(ch);
		vocabulary.addAll(chars);
		
		inputDimension = vocabulary.size();
		outputDimension = vocabulary.size();
		lossTraining = new LossSoftmax();
		lossReporting = new LossSoftmax();
		
		training = new ArrayList<DataSequence>();
		for(int i=0;i<sequenceCount;i++)
		{
			// Drawn from minSequenceLength..maxSequenceLength and capped at text.length() - 1 so
			// every step has a following character; with 10 and 30 on a 114-character text it is
			// 10..30.
			int length = Math.min(text.length() - 1, minSequenceLength + rng.nextInt(maxSequenceLength - minSequenceLength + 1));
			// Keeps start + length at most text.length() - 1, so j + 1 never passes the end:
			// length 30 gives start 0..83 and a last target at index 113 at most.
			int start = rng.nextInt(text.length() - length);
			DataSequence sequence = new DataSequence();
			for(int j=start;j<start+length;j++)
			{
				sequence.steps.add(new DataStep(oneHot(text.charAt(j)), oneHot(text.charAt(j+1))));
			}
			training.add(sequence);
		}
	}
	
	private double[] oneHot(char ch)
	{
		double[] vec = new double[vocabulary.size()];
		// indexOf is a linear search; a character outside the vocabulary gives -1 and this write
		// throws.
		vec[vocabulary.indexOf(ch)] = 1.0;
		return vec;
	}
	
	/**
	 * Starts from a reset state and an empty input, then feeds the model each character it picked.
	 */
	public String generateText(Model model, int length, boolean argMax, double temperature, Random rng) throws Exception
	{
		model.resetState();
		Graph g = new Graph(false);
		// The first input is all zeros, since no character has been chosen yet.
		Matrix input = new Matrix(inputDimension);
		StringBuilder result = new StringBuilder();
		for(int i=0;i<length;i++)
		{
			Matrix probs = LossSoftmax.getSoftmaxProbs(model.forward(input, g), temperature);
			int index = 0;
			if(argMax)
			{
				// Ties keep the lowest index, and rng is not read on this path, so it may be null
				// when argMax is true.
				for(int j=1;j<probs.w.length;j++)
					if(probs.w[j] > probs.w[index])
						index = j;
			}
			else
			{
				index = Util.pickIndexFromRandomVector(probs, rng);
			}
			result.append(vocabulary.get(index));
			input = new Matrix(inputDimension);
			input.w[index] = 1.0;
		}
		return result.toString();
	}
	
	@Override
	public void DisplayReport(Model model, Random rng, Console c) throws Exception
	{
		String report = "";
		if(reportPerplexity)
			report = "Median Perplexity = " + String.format("%.4f", LossSoftmax.calculateMedianPerplexity(model, training)) + "\n";
		report += generateText(model, reportSequenceLength, false, 1.0, rng);
		if(c != null)
			c.print(report);
		else
			System.out.println(report);
	}
	
	@Override
	public Nonlinearity getModelOutputUnitToUse()
	{
		// Linear, because LossSoftmax applies the softmax itself to the raw scores.
		return new LinearUnit();
	}
}
