/*
 * Trains a text model on FiO/allOfThem.txt over 100 rounds, or with "Generate" prints 15000
 * generated characters from the saved model. Each round builds a fresh network through train,
 * which NewTrainer trains for two epochs with FiO.ser as the save path. The returned loss is
 * appended to train log.txt. When the clock hour changes, FiO.ser is copied to an hourly backup
 * with a note of the last loss, and the data seed is shifted. generate rebuilds the same layer
 * stack and loads FiO.ser into it, so both methods must keep identical layer sizes.
 */
package zenneLio.lstmStuff.main;

import datasets.TextGenerationUnbroken;

import datastructs.DataSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import model.FeedForwardLayer;
import model.GruLayer;
import model.LstmLayer;
import model.Model;
import model.MultipathLayer;
import model.NeuralNetwork;

import trainer.Adam;
import trainer.NewTrainer;
import trainer.RMSProp;

import util.FileIO;

public class TextLSTM{
	
	/**
	 * Shared by main, which picks the optimizer, and by train, which uses it.
	 */
	private static NewTrainer trainer;
	
	public static void main(String[] args){
		
		trainer = new NewTrainer(new RMSProp(0.999, 3, 0.1));
		if(args.length > 0 && args[0].equalsIgnoreCase("Adam")){
			trainer = new NewTrainer(new Adam(0.9, 0.999, 0.1));
		}
		
		int counter = 0;
		double learningRate = 0.001;
		int currentHour = LocalDateTime.now().getHour();
		double currLoss = Double.MAX_VALUE;
		boolean logging = true;
		BufferedWriter logWriter = null;
		try{
			// FileWriter opens without append, so each run starts a new log. This happens before
			// the Generate check, so generate mode empties the log too.
			logWriter = new BufferedWriter(new FileWriter(new File("train log.txt")));
		}
		catch(Exception e){
			System.err.println("Error creating logger (disabling logging): ");
			e.printStackTrace();
			logging = false;
		}
		// Combined with the hourly shifts below, this seeds the Random given to each train call.
		long seed = -1701074527;
		
		try{
			if(args.length > 0 && args[0].equalsIgnoreCase("Generate")){
				System.out.println(generate(15000, new File("FiO/allOfThem.txt"), new Random(), 0.64));
				System.exit(0);
			}
		}
		catch(Exception e){
			System.err.println("Error generating output: ");
			e.printStackTrace();
			System.exit(1);
		}
		
		for(int i = 0; i < 100; i++){
			System.out.println(Integer.toString(counter) + " training iterations have passed (That's " +
					Integer.toString(2 * counter) + " epochs in total)");
			System.out.println("Time is: " + LocalDateTime.now().toString());
			if(LocalDateTime.now().getHour() != currentHour){
				// The shift uses the hour just ended, so moving from 13 to 14 adds 13000. Within
				// one hour, each train call gets an identically seeded Random.
				seed += currentHour * 1000;
				currentHour = LocalDateTime.now().getHour();
				try{
					// Backups are named by hour alone, so after a day the same 24 names are
					// overwritten.
					Files.copy(new File("FiO.ser").toPath(), new FileOutputStream(new File("FiO_backup_" + Integer.toString(LocalDateTime.now().getHour()) + ".ser")));
					FileOutputStream fos = new FileOutputStream(new File("FiO_backup_" +
							Integer.toString(LocalDateTime.now().getHour()) + "_info.txt"));
					String str = "Last reported Loss of this backup is: " + Double.toString(currLoss);
					fos.write(str.getBytes());
					fos.flush();
					fos.close();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			try{
				currLoss = train(learningRate, 2, new File("FiO/allOfThem.txt"), new Random(seed));
			}
			catch(Exception e){
				
				// Only this exact message lowers the rate tenfold. On any failure, currLoss keeps
				// its previous value, which is still logged below.
				if(e.getMessage() != null && e.getMessage().equals("WARNING: invalid value for training loss. Try lowering learning rate.")){
					learningRate /= 10;
				}
				
				e.printStackTrace();
			}
			
			if(logging){
				try{
					// A newline goes before every entry but the first, giving one loss per line
					// with no trailing newline.
					if(counter != 0){
						logWriter.newLine();
					}
					logWriter.write(Double.toString(currLoss));
					logWriter.flush();
				}
				catch(Exception e){
					System.err.println("Error logging message: ");
					e.printStackTrace();
				}
			}
			
			counter += 1;
		}
		
		try{
			logWriter.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		System.exit(0);
	}
	
	public static double train(double learningRate, int epochs, File f, Random random) throws Exception{
		DataSet data = new TextGenerationUnbroken(f.getPath(), 100, 300, 500, random);
		
		System.gc();
		
		String savePath = "FiO.ser";
		
		// These are static fields of TextGenerationUnbroken, so the values set here apply to every
		// instance.
		TextGenerationUnbroken.reportPerplexity = false;
		TextGenerationUnbroken.reportSequenceLength = 100;
		
		// Weights come from this fresh unseeded Random; only the dataset gets the seeded one
		// passed in.
		Random rng = new Random();
		
		List<Model> layers = new ArrayList<Model>();
		layers.add(new GruLayer(data.inputDimension, 70, 0.08, rng));
		layers.add(new MultipathLayer(70, 300, 3, 0.008, rng));
		layers.add(new LstmLayer(300, 200, 0.08, rng));
		layers.add(new FeedForwardLayer(200, data.outputDimension, data.getModelOutputUnitToUse(), 0.08, rng));
		
		NeuralNetwork lstm = new NeuralNetwork(layers);
		
		int reportEveryNthEpoch = 3;
		// The trainer is told whether FiO.ser already exists, reports every third epoch and gets
		// no console.
		double loss = trainer.train(lstm, learningRate, epochs, data, reportEveryNthEpoch,
				savePath, new File(savePath).exists(), true, rng, null);
		
		return loss;
	}
	
	public static String generate(int stringLength, File f, Random random, double temperature) throws Exception{
		System.out.println(f.getPath());
		
		System.gc();
		
		String savePath = "FiO.ser";
		
		TextGenerationUnbroken.reportPerplexity = false;
		// The reporting length is set to the requested output length before the dataset is built.
		TextGenerationUnbroken.reportSequenceLength = stringLength;
		
		TextGenerationUnbroken data = new TextGenerationUnbroken(f.getPath(), 100, 250, 500, random);
		
		List<Model> layers = new ArrayList<Model>();
		layers.add(new GruLayer(data.inputDimension, 70, 0.08, random));
		layers.add(new MultipathLayer(70, 300, 3, 0.008, random));
		layers.add(new LstmLayer(300, 200, 0.08, random));
		layers.add(new FeedForwardLayer(200, data.outputDimension, data.getModelOutputUnitToUse(), 0.08, random));
		
		NeuralNetwork lstm = new NeuralNetwork(layers);
		// Loading only works if the layers above match the ones train saved, in size and in order.
		FileIO.loadNeuralNetwork(savePath, lstm);
		return data.generateText(lstm, stringLength, false, temperature, random);
	}
}
