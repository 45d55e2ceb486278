package trainer;

import autodiff.Graph;

import datastructs.DataSequence;
import datastructs.DataSet;
import datastructs.DataStep;
import datastructs.TensorDataSequence;
import datastructs.TensorDataSet;
import datastructs.TensorDataStep;

import java.util.List;
import java.util.Random;

import loss.Loss;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvNet;
import model.NeuralNetwork;

import zenneLio.console.main.Console;
import zenneLio.lstmStuff.gpu.GPUUtils;

import util.FileIO;

/**
 * A Trainer class. Trainers simply feed data_sets to a model, then
 * backpropagate and update model parameters via the provided
 * TrainingMethod.
 *
 */
public class NewTrainer {

	private TrainingMethod method;
	/**
	 * Shared by every trainer; handed to the update rule only when useGpu is set.
	 */
	public static GPUUtils gpu = new GPUUtils();
	private boolean useGpu;

	public boolean isUseGpu() {
		return useGpu;
	}

	public void setUseGpu(boolean useGpu) {
		this.useGpu = useGpu;
	}

	public NewTrainer(TrainingMethod method){
		this.method = method;
		this.useGpu = false;
	}

	public NewTrainer(TrainingMethod method, boolean useGpu){
		this.method = method;
		this.useGpu = useGpu;
	}

	/**
	 * Trains a NeuralNetwork object, implements basic console functionality
	 * of outputting the model's state
	 * @param model
	 * @param learningRate
	 * @param epochs
	 * @param data
	 * @param reportEveryNthEpoch
	 * @param savefile
	 * @param loadFromSave
	 * @param autosave
	 * @param rng
	 * @param c
	 * @return
	 * @throws Exception
	 */
	public double train(NeuralNetwork model, double learningRate, int epochs, DataSet data, int reportEveryNthEpoch,
			String savefile, boolean loadFromSave, boolean autosave, Random rng, Console c) throws Exception{
		
		if(loadFromSave){
			if(c != null)
				c.print("initializing model from saved state...");
			else
				System.out.println("initializing model from saved state...");

			// A failed load is reported and swallowed; training continues from the model's current
			// weights.
			try{
				FileIO.loadNeuralNetwork(savefile, model);
				data.DisplayReport(model, rng, c);
			}catch (Exception e) {
				System.out.println("Oops. Unable to load from a saved state.");
				System.out.println("WARNING: " + e.getMessage());
				System.out.println("Continuing from freshly initialized model instead.");
			}
		}

		double toRet = 1.0;

		for(int epoch=0;epoch<epochs;epoch++){
			String show = "Trainer: epoch[" + Integer.toString(epoch+1) + "/" + Integer.toString(epochs) + "]";
			if(c != null)
				c.print(show);
			else
				System.out.println(show);
			
			long startTime = System.currentTimeMillis();
			double reportedLossTrain = pass(learningRate, model, data.training, true, data.lossTraining, data.lossReporting, c);
			// Milliseconds spent on the training pass, written to standard error.
			System.err.println((System.currentTimeMillis() - startTime));
			
			System.gc();
			toRet = reportedLossTrain;
			// Checked before validation or testing runs, so a diverged epoch stops training with
			// an exception. An empty training list also ends up here, since its average is zero
			// divided by zero.
			if(Double.isNaN(reportedLossTrain) || Double.isInfinite(reportedLossTrain))
				throw new Exception("WARNING: invalid value for training loss. Try lowering learning rate.");
			
			double reportedLossValidation = 0;
			double reportedLossTesting = 0;
			// The returned value is the last loss computed this epoch: testing if present, else
			// validation, else training.
			if(data.validation != null){
				reportedLossValidation = pass(learningRate, model, data.validation, false, data.lossTraining, data.lossReporting, c);
				toRet = reportedLossValidation;
			}if(data.testing != null){
				reportedLossTesting = pass(learningRate, model, data.testing, false, data.lossTraining, data.lossReporting, c);
				toRet = reportedLossTesting;
			}
			
			//Prints the losses
			show += "train loss = " + String.format("%.5f", reportedLossTrain);
			if(data.validation != null)
				show += "valid loss = " + String.format("%.5f", reportedLossValidation);
			if(data.testing != null)
				show += "test loss  = " + String.format("%.5f", reportedLossTesting);
			
			if(c != null)
				c.print("\n" + show);
			else
				System.out.println(show);

			// reportEveryNthEpoch must be positive; zero throws ArithmeticException. With 5,
			// reports follow epochs 5, 10, 15.
			if(epoch % reportEveryNthEpoch == reportEveryNthEpoch-1){
				data.DisplayReport(model, rng, c);
			}

			if(autosave){ //Autosave DNN model config/parameters

				if(c != null)
					c.print("Autosaving model...");
				else
					System.out.println("Autosaving model...");
				
				// Saved every epoch to the same file, overwriting the previous save.
				FileIO.saveNeuralNetwork(savefile,model);
				
				if(c != null)
					c.print("Complete!");
				else
					System.out.println("Complete!");
			}
			
			// Without a validation set its loss stays 0, so a zero training loss alone ends
			// training.
			if(reportedLossTrain == 0 && reportedLossValidation == 0){
				if(c != null)
					c.print("Optimal loss reached. Trainer done.");
				else
					System.out.println("Optimal loss reached. Trainer done.");
				
				break;
			}
		}
		return toRet;
	}

	/**
	 * Same loop as train, over tensor data; unlike train, no report is shown after loading.
	 */
	public double trainConvNet(ConvNet model, double learningRate, int epochs, TensorDataSet data, int reportEveryNthEpoch,
			String savefile, boolean loadFromSave, boolean autosave, Random rng, Console c) throws Exception{

		if(loadFromSave){
			if(c != null)
				c.print("initializing model from saved state...");
			else
				System.out.println("initializing model from saved state...");

			try{
				FileIO.loadNeuralNetwork(savefile, model);
			}catch (Exception e) {
				System.out.println("Oops. Unable to load from a saved state.");
				System.out.println("WARNING: " + e.getMessage());
				System.out.println("Continuing from freshly initialized model instead.");
			}
		}

		double toRet = 1.0;

		for(int epoch=0;epoch<epochs;epoch++){
			String show = "Trainer: epoch[" + Integer.toString(epoch+1) + "/" + Integer.toString(epochs) + "]";
			if(c != null)
				c.print(show);
			else
				System.out.println(show);
			
			long startTime = System.currentTimeMillis();
			double reportedLossTrain = passTensors(learningRate, model, data.training, true, data.lossTraining, data.lossReporting, c);
			System.err.println((System.currentTimeMillis() - startTime));
			
			System.gc();
			toRet = reportedLossTrain;
			if(Double.isNaN(reportedLossTrain) || Double.isInfinite(reportedLossTrain))
				throw new Exception("WARNING: invalid value for training loss. Try lowering learning rate.");
			
			double reportedLossValidation = 0;
			double reportedLossTesting = 0;
			if(data.validation != null){
				reportedLossValidation = passTensors(learningRate, model, data.validation, false, data.lossTraining, data.lossReporting, c);
				toRet = reportedLossValidation;
			}if(data.testing != null){
				reportedLossTesting = passTensors(learningRate, model, data.testing, false, data.lossTraining, data.lossReporting, c);
				toRet = reportedLossTesting;
			}
			
			//Prints the losses
			show += "train loss = " + String.format("%.5f", reportedLossTrain);
			if(data.validation != null)
				show += "valid loss = " + String.format("%.5f", reportedLossValidation);
			if(data.testing != null)
				show += "test loss  = " + String.format("%.5f", reportedLossTesting);
			
			if(c != null)
				c.print("\n" + show);
			else
				System.out.println(show);

			if(epoch % reportEveryNthEpoch == reportEveryNthEpoch-1){
				data.DisplayReport(model, rng, c);
			}

			if(autosave){ //Autosave DNN model config/parameters

				if(c != null)
					c.print("Autosaving model...");
				else
					System.out.println("Autosaving model...");
				
				FileIO.saveNeuralNetwork(savefile,model);
				
				if(c != null)
					c.print("Complete!");
				else
					System.out.println("Complete!");
			}
			
			if(reportedLossTrain == 0 && reportedLossValidation == 0){
				if(c != null)
					c.print("Optimal loss reached. Trainer done.");
				else
					System.out.println("Optimal loss reached. Trainer done.");
				
				break;
			}
		}
		return toRet;
	}

	/**
	 * The brunt of the training, feeds in data_sets into a Model, then backpropagates
	 * @param learningRate The alpha term multiplied by the gradient when updating a model
	 * @param model The NeuralNetwork to train
	 * @param data_sets The data_sets in sequential format to pass to the model
	 * @param applyTraining If true, will backpropagate and update parameters,
	 * 			like you would in a training pass. If false, it only does a forward pass
	 * @param c The console where output is sent, if null output is printed
	 * @return The average reporting loss per time step, or the first NaN or infinite step loss
	 * @throws Exception If backpropagation or the parameter update fails
	 */
	public double pass(double learningRate, NeuralNetwork model, List<DataSequence> data_sets, boolean applyTraining, Loss lossTraining, Loss lossReporting, Console c) throws Exception{
		
		// t increases on every call, including validation and testing passes, and before any
		// update, so Adam always sees t of at least 1.
		model.t++;

		long totalTime = 0L;
		long cntr = 0L;
		
		//Gets the total training and reporting loss
		double numerLoss = 0.0;
		double denomLoss = 0.0;
		int seqIndex = 0;

		// The first sequence's timing decides throttling. If it finished within 2048 ms of
		// startTime, later progress lines are limited to one per second and the update messages
		// are suppressed.
		boolean testForPassTime = true;
		boolean printDelay = false;
		
		long printDelayTime = System.currentTimeMillis();
		
		for(DataSequence seq: data_sets){
			
			if(!printDelay || System.currentTimeMillis() - printDelayTime >= 1000L){
				if(c != null)
					c.print("Trainer: Passing sequence " + Integer.toString(seqIndex+1) + "/" + Integer.toString(data_sets.size()));
				else
					System.out.println("Trainer: Passing sequence " + Integer.toString(seqIndex+1) + "/" + Integer.toString(data_sets.size()));
				printDelayTime = System.currentTimeMillis();
			}

			seqIndex++;
			
			//Feeds in the current data sequence into the Model, tracking the required metrics
			model.resetState(); //Clears the Model's hidden unit states
			// One graph per sequence, so gradients from all its steps go into a single update.
			Graph g = new Graph(applyTraining);
			
			long startTime = System.currentTimeMillis();
			double counter = 0;
			
			for(DataStep step: seq.steps){
				if(System.currentTimeMillis() - startTime >= 10000){ //10 seconds has passed
					if(c != null)
						c.print((counter/seq.steps.size())*100 + "% done with forward pass");
					else
						System.out.println((counter/seq.steps.size())*100 + "% done with forward pass");
					
					startTime = System.currentTimeMillis();
					System.gc();
				}
				counter++;

				Matrix output = model.forward(step.input, g); //Note that the Graph is what stores the gradients and matrix/vector operations performed
				// Steps without a target still run forward and carry state, but add nothing to
				// loss or gradients.
				if(step.targetOutput != null){
					//Metric of interest for optimization performance purposes
					double stepLoss = lossReporting.measure(output, step.targetOutput);
					// Ends the whole pass at once and returns the bad value so the caller can
					// reject it; no update is applied for this sequence.
					if(Double.isNaN(stepLoss) || Double.isInfinite(stepLoss)){
						return stepLoss;
					}
					numerLoss += stepLoss;
					denomLoss++;
					
					if(applyTraining){ //Backpropagation
						// Seeds the output gradients; they reach the parameters only when
						// g.backward runs after the last step.
						lossTraining.backward(output, step.targetOutput);
					}
				}
			}
			
			if(applyTraining){ //Update
				
				if(!printDelay){
					if(c != null)
						c.print("Backpropagating and updating Model parameters...");
					else
						System.out.println("Backpropagating and updating Model parameters...");
				}
				
				// Must come before the update, which reads dw and then zeroes it; cleanUp follows
				// so the graph is not reused.
				g.backward();
				long startNanoTime = System.nanoTime();
				method.updateParameters(model, learningRate, seq.steps.size(), useGpu ? gpu : null);
				totalTime += System.nanoTime() - startNanoTime;
				cntr += 1L;
				g.cleanUp();
				
				System.gc();
				
				if(!printDelay){
					if(c != null)
						c.print("Epoch Complete!");
					else
						System.out.println("Epoch Complete!");
				}
			}
			
			if(testForPassTime){
				testForPassTime = false;
				if(System.currentTimeMillis() - startTime < 2048){
					printDelay = true;
				}
			}
		}
		
		// With applyTraining false, cntr stays 0 and this prints NaN.
		System.out.println("Average pass time in NS is " + Double.toString((double)totalTime / cntr));
		
		// Average reporting loss per target-bearing step across all sequences.
		return numerLoss / denomLoss;
	}
	
	public double passTensors(double learningRate, ConvNet model, List<TensorDataSequence> data_sets, boolean applyTraining, Loss lossTraining, Loss lossReporting, Console c) throws Exception{

		model.t++;

		double numerLoss = 0.0;
		double denomLoss = 0.0;
		int seqIndex = 0;
		
		long lastCheckTime = System.currentTimeMillis();

		for(TensorDataSequence seq: data_sets){
			
			if(System.currentTimeMillis() - lastCheckTime >= 1000L){
				lastCheckTime = System.currentTimeMillis();
				
			}

			// Unlike pass, a progress line is printed for every sequence.
			if(c != null)
				c.print("Trainer: Passing sequence " + Integer.toString(seqIndex+1) + "/" + Integer.toString(data_sets.size()));
			else
				System.out.println("Trainer: Passing sequence " + Integer.toString(seqIndex+1) + "/" + Integer.toString(data_sets.size()));

			seqIndex++;

			//Feeds in the current data sequence into the model, tracking the required metrics
			model.resetState(); //Sets initial "h0" state
			Graph g = new Graph(applyTraining);

			long startTime = System.currentTimeMillis();
			double counter = 0;
			
			for(int stepIndex = 0; stepIndex < seq.getSequenceLength(); ++stepIndex){
				TensorDataStep step = seq.getDataStep(stepIndex);
				if(System.currentTimeMillis() - startTime >= 10000){ //10 seconds has passed
					if(c != null)
						c.print((counter/seq.getSequenceLength())*100 + "% done with forward pass");
					else
						System.out.println((counter/seq.getSequenceLength())*100 + "% done with forward pass");
					startTime = System.currentTimeMillis();
					System.gc();
				}
				counter++;

				Tensor out = model.forward(step.input, g); //Note that the Graph is what stores the gradients and matrix/vector operations performed
				if(step.targetOutput != null){
					//Metric of interest for optimization performance purposes
					for(int x = 0; x < out.getDepth(); ++x){
						// Every depth slice is measured and back-propagated separately against the
						// matching target slice.
						double stepLoss = lossReporting.measure(out.getMatrixAt(x), step.targetOutput.getMatrixAt(x));
						if(Double.isNaN(stepLoss) || Double.isInfinite(stepLoss)){
							return stepLoss;
						}
						numerLoss += stepLoss;
						
						if(applyTraining){ //Backpropagation
							lossTraining.backward(out.getMatrixAt(x), step.targetOutput.getMatrixAt(x));
						}
					}
					// Counted once per step, not per slice, so the result is a sum over slices.
					// Depth 3, two steps, each slice loss 0.1: 0.6 / 2 = 0.3.
					denomLoss++;
				}
			}

			if(applyTraining){
				//Update weights through backpropagation
				if(c != null)
					c.print("Backpropagating and updating Model parameters...");
				else
					System.out.println("Backpropagating and updating Model parameters...");
				g.backward();
				method.updateParameters(model, learningRate, seq.getSequenceLength(), useGpu ? gpu : null);
				g.cleanUp();
				System.gc();
				
				if(c != null)
					c.print("Epoch Complete!");
				else
					System.out.println("Epoch Complete!");
				
			}
		}

		return numerLoss / denomLoss;
	}

}
