/*
 * Builds a character-level dataset that maps a base image's text form to a pony image's text form,
 * step by step. The constructor first writes, for each NerdPone, an annotated copy of the base
 * image and the pony image as text files into two temp folders. It then reads them back in pairs,
 * one-hot encodes each character over a fixed vocabulary and pairs each base character with the
 * pony character at the same position. Both maps are filled before any file is read, and the
 * vocabulary size fixes the vector width.
 */
package datasets;

import datastructs.DataSequence;
import datastructs.DataSet;
import datastructs.DataStep;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import loss.LossSoftmax;

import model.Model;

import nonlinearity.LinearUnit;
import nonlinearity.Nonlinearity;

import zenneLio.console.main.Console;

import util.ImageUtil;

public class NerdPonies extends DataSet
{
	private Map<String,Integer> charToIndex = new HashMap<String,Integer>();
	private Map<Integer,String> indexToChar = new HashMap<Integer,String>();
	
	public NerdPonies(File baseFile, NerdPone... pones) throws Exception
	{
		System.out.println("Nerd Pone dataset initializing...");
		
		training = new ArrayList<DataSequence>();
		
		File tempFolder = new File("pones_temp/");
		if(!tempFolder.exists()) tempFolder.mkdir();
		// Files left from a previous run are deleted so that only this call's ponies are read back
		// later.
		for(File f : tempFolder.listFiles()) f.delete();
		
		File tempBasesFolder = new File("bases_temp/");
		if(!tempBasesFolder.exists()) tempBasesFolder.mkdir();
		for(File f : tempBasesFolder.listFiles()) f.delete();
		
		System.out.println("Preparing pones...");
		int poneIndex = 0;
		for(NerdPone pone : pones)
		{
			BufferedImage image = ImageIO.read(baseFile);
			
			// Pixels (0,0) and (0,1) carry the race: both stay white for an earth pony, (0,0)
			// turns black for a pegasus and (0,1) turns black for a unicorn.
			image.setRGB(0, 0, Color.WHITE.getRGB());
			image.setRGB(0, 1, Color.WHITE.getRGB());
			
			if(pone.getRace() == NerdPone.RACE_PEGASUS)
			{
				image.setRGB(0, 0, Color.BLACK.getRGB());
			}
			if(pone.getRace() == NerdPone.RACE_UNICORN)
			{
				image.setRGB(0, 1, Color.BLACK.getRGB());
			}
			
			int counter = 0;
			for(Color color : pone.getColorPallete())
			{
				// Palette colours fill column 0 from row 2 down, one pixel each, so a palette
				// longer than the image height minus 2 goes out of bounds.
				image.setRGB(0, 2+counter, color.getRGB());
				counter++;
			}
			
			// The pony's place in the list keeps ponies made in the same millisecond apart.
			String name = Long.toString(System.currentTimeMillis()) + "_" + Integer.toString(poneIndex++);
			
			ImageUtil.toText(image, new File("bases_temp/base_"+name+".txt"), "Nerd Pony database by SampleModder");
			ImageUtil.toText(pone.getImage(), new File("pones_temp/"+name+".txt"), "Nerd Pony database by SampleModder");
		}
		
		System.out.println("Loading dataset...");
		int size = 0;
		
		
		int id = 0;
		// Each of these 72 characters gets its position as its index; any character in the text
		// files outside this set makes charToIndex.get return null, and the unboxing below then
		// throws.
		String possibleCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890.@#_:/-, \n";
		for(int i=0;i<possibleCharacters.length();i++)
		{
			String ch = possibleCharacters.charAt(i)+"";
			
			System.out.print(ch);
			
			charToIndex.put(ch, id);
			indexToChar.put(id, ch);
			id++;
		}
		
		for(File file : tempFolder.listFiles())
		{
			List<String> lines = Files.readAllLines(file.toPath(), Charset.defaultCharset());
			
			File matchingBase = null;
			// The base file is named base_ plus the pony file's name, so a name-containment check
			// finds the pair.
			for(File baseFile2 : tempBasesFolder.listFiles()) if(baseFile2.getName().contains(file.getName())) matchingBase = baseFile2;
			
			List<String> baseLines = Files.readAllLines(matchingBase.toPath(), Charset.defaultCharset());
		
			String text = "";
			for(String s : lines) text = text+s+"\n";
			
			String baseText = "";
			for(String s : baseLines) baseText = baseText+s+"\n";
			
			// Equal text lengths are taken to mean equal resolution; each position j becomes one
			// step with the base character as input and the pony character as target.
			if(text.length() == baseText.length())
			{
				DataSequence sequence = new DataSequence();
				
				for(int j=0;j<text.length();j++)
				{
					String ch = text.charAt(j)+"";
					
					int index = charToIndex.get(ch);
					
					double[] vec = new double[possibleCharacters.length()];
					vec[index] = 1.0F;
					
					ch = baseText.charAt(j)+"";
					index = charToIndex.get(ch);
					
					double[] baseVec = new double[possibleCharacters.length()];
					baseVec[index] = 1.0F;
					
					sequence.steps.add(new DataStep(baseVec,vec));
					size++;
				}
				
				training.add(sequence);
			}
			else
			{
				throw new Exception("Base and pony don't have the same image resolution");
			}
		}
		
	
		this.lossTraining = new LossSoftmax();
		this.lossReporting = new LossSoftmax();
		
		// Dimensions come from the first sequence; with no ponies, training is empty and get(0)
		// throws.
		this.inputDimension = this.training.get(0).steps.get(0).input.w.length;
		
		int loc = 0;
		while(this.training.get(0).steps.get(loc).targetOutput == null)
		{
			loc++;
		}
		
		this.outputDimension = this.training.get(0).steps.get(loc).targetOutput.w.length;
		
		System.out.println(Integer.toString(size)+" steps in training set.");
		
		System.out.println("done.");
	}

	@Override
	public void DisplayReport(Model model, Random rng, Console c) throws Exception
	{
		
		if(c != null)
		{
			System.out.println("Report currently unimplemented. Sorry about that. But we can atleast give you the median perplexity: "+Double.toString(LossSoftmax.calculateMedianPerplexity(model, training)));
		}
		else
		{
			System.out.println("Report currently unimplemented. Sorry about that. But we can atleast give you the median perplexity: "+Double.toString(LossSoftmax.calculateMedianPerplexity(model, training)));
		}
	}

	@Override
	public Nonlinearity getModelOutputUnitToUse() 
	{
		return new LinearUnit();
	}
}
