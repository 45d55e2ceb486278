/*
 * Plays a Breakout game with a convolutional network on a background thread. Every 32 ms the
 * current frame is turned into a grayscale matrix and pushed into a four-frame input stack. The
 * network's largest output picks the move, or, with probability epsilon, a random move does, and
 * the move is applied as left/right key states. While training, each step is written as a numbered
 * .dat/.png replay pair, and from the third game on one gradient step is taken on a random window
 * of stored replays. The game counter ts sets epsilon as 0.97^ts and is stored in a small file
 * beside the network file.
 */
package zenneLio.lstmStuff.main;

import autodiff.Graph;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import loss.Loss;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvFlatten;
import model.ConvLayer;
import model.ConvNet;
import model.ConvNonlinLayer;
import model.FeedForwardLayer;
import model.Model;
import model.NeuralNetwork;

import nonlinearity.LinearUnit;
import nonlinearity.ReLuUnit;

import zenneLio.lstmStuff.gameThingy.BreakoutFrame;
import zenneLio.lstmStuff.gui.ResourceDisplay;
import zenneLio.utils.math.ByteConverters;

import trainer.Adam;
import trainer.TrainingMethod;

import util.FileIO;

public class BreakoutAI implements Runnable
{
	private BreakoutFrame	game;
	private ConvNet			model;
	private String			savePath;
	
	private File			replaySavePath;
	
	// Probability of taking a random action instead of the network's choice
	private double			epsilon					= -1;
	
	/**
	 * When false, run() neither records replays nor trains, updates epsilon or saves anything.
	 */
	private boolean			training				= true;
	
	private TrainingMethod	method;
	
	// Timestep begins as zero, unless it's loaded from
	// the settings file in this class's "load settings" method.
	private int				ts						= 0;
						
	/**
	 * Epsilon after finished game n is 0.97^n; for example ts = 100 gives about 0.048.
	 */
	private final double	epsilonBase				= .97;
	
	/**
	 * Number of games run() plays before returning.
	 */
	private int				maxPlays				= 5;
	
	private Loss			lossToUse;
	
	public BreakoutAI(ConvNet model, String savePath, TrainingMethod method) throws Exception
	{
		this.model = model;
		this.savePath = savePath;
		this.method = method;
		// Half squared error over only those outputs whose target is not negative infinity;
		// train() marks every action except the taken one that way, so only the taken action's
		// output receives gradient (actual − target added to dw).
		this.lossToUse = new Loss()
		{
			@Override
			public void backward(Matrix actualOutput, Matrix targetOutput) throws Exception
			{
				for (int i = 0; i < targetOutput.w.length; i++)
					if (targetOutput.w[i] != Double.NEGATIVE_INFINITY)
					{
						double errDelta = actualOutput.w[i] - targetOutput.w[i];
						actualOutput.dw[i] += errDelta;
					}
			}
			
			@Override
			public double measure(Matrix actualOutput, Matrix targetOutput) throws Exception
			{
				double sum = 0;
				for (int i = 0; i < targetOutput.w.length; i++)
					if (targetOutput.w[i] != Double.NEGATIVE_INFINITY)
					{
						double errDelta = actualOutput.w[i] - targetOutput.w[i];
						sum += .5 * (errDelta * errDelta);
					}
				return sum;
			}
		};
		// Without a saved network the model keeps the weights it was built with.
		if (new File(savePath).exists())
			FileIO.loadNeuralNetwork(savePath, model);
		this.replaySavePath = new File("D:/BreakoutAI/");
		if (!replaySavePath.exists())
			replaySavePath.mkdirs();
		// The settings file restores ts and derives epsilon from it; main later overrides epsilon
		// with setEpsilon.
		if (new File(savePath + ".a").exists())
			loadSettings();
	}
	
	/**
	 * Reads one 4-byte int; on any failure it falls back to ts = 0, i.e. epsilon = 0.97^0 = 1.
	 */
	private void loadSettings()
	{
		try
		{
			FileInputStream fis = new FileInputStream(new File(savePath + ".a"));
			byte[] intBuffer = new byte[4];
			fis.read(intBuffer);
			this.ts = ByteConverters.bytesToInt(intBuffer);
			this.epsilon = Math.pow(epsilonBase, ts);
			fis.close();
		}
		catch (Exception e)
		{
			System.err.println("Error loading settings (using defaults): ");
			e.printStackTrace();
			this.ts = 0;
			this.epsilon = Math.pow(epsilonBase, ts);
		}
	}
	
	/**
	 * Writes ts as 4 bytes, the layout loadSettings reads; errors are printed, not thrown.
	 */
	private void saveSettings()
	{
		try
		{
			FileOutputStream fos = new FileOutputStream(new File(savePath + ".a"));
			fos.write(ByteConverters.intToBytes(ts));
			fos.close();
		}
		catch (Exception e)
		{
			System.err.println("Error saving settings: ");
			e.printStackTrace();
		}
	}
	
	/**
	 * run() calls this itself; the first frame is rendered so that getCurrentFrame has an image
	 * before the loop starts.
	 */
	public void startGame()
	{
		this.game = new BreakoutFrame();
		this.game.create();
		this.game.game.init();
		this.game.game.renderNextFrame();
	}
	
	/**
	 * run() leaves the window open; main calls this after the playing thread has ended.
	 */
	public void stopGame()
	{
		this.game.destroy();
		this.game = null;
	}
	
	@Override
	public void run()
	{
		this.model.resetState();
		startGame();
		
		BufferedImage t = null;
		
		Tensor inBuffer = new Tensor(84, 84, 4);
		Matrix outBuffer = null;
		
		int previousScore = 0;
		
		// Each recorded step adds two files, so half the directory count is the next free index;
		// 200 existing files gives index 100.
		int fc = replaySavePath.listFiles().length / 2;
		
		// A non-recording graph: play-time forward passes build nothing for backpropagation.
		Graph g = new Graph(false);
		
		Random random = new Random();
		
		int cntr2 = 0;
		
		// Sums for the average loss per game, reset after each game.
		double nomLoss = 0, denomLoss = 0;
		
		try
		{
			for (int x = 0; x < maxPlays; x++)
			{
				while (!game.game.isGameOver())
				{
					Thread.sleep(32);
					// Score increase since the last step scaled by 1/10; a score going from 30 to
					// 40 gives 1.0.
					double reward = (game.game.getScore() - previousScore) / 10.0;
					// ^ This is going to be the reward
					previousScore = game.game.getScore();
					
					t = game.game.getCurrentFrame();
					
					// Now we shift the 4 input images
					inBuffer.setMatrixAt(0, inBuffer.getMatrixAt(1));
					// Slot 0 holds the oldest frame and slot 3 the newest after the shift.
					inBuffer.setMatrixAt(1, inBuffer.getMatrixAt(2));
					inBuffer.setMatrixAt(2, inBuffer.getMatrixAt(3));
					inBuffer.setMatrixAt(3, grayscale(t));
					
					outBuffer = model.forward(inBuffer, g).getMatrixAt(0);
					
					// Index 0 means no key, 1 right, 2 left; nextInt(3) covers all three.
					int action = evaluateOutput(outBuffer);
					// Epsilon-greedy: with probability epsilon a random action
					// replaces the one chosen by the network
					if (random.nextDouble() < epsilon)
						action = random.nextInt(3);
					// Both keys are released first so each step applies exactly one of the three
					// key states.
					game.game.setRight(false);
					game.game.setLeft(false);
					if (action == 0)
					{
						game.game.setRight(false);
						game.game.setLeft(false);
					}
					if (action == 1)
					{
						game.game.setRight(true);
						game.game.setLeft(false);
					}
					if (action == 2)
					{
						game.game.setRight(false);
						game.game.setLeft(true);
					}
					// Save current replay frame
					if (training)
					{
						// The reward is stored as the frame's aiScore, which train later reads
						// back through getReward.
						ReplayFrame rf = new ReplayFrame(t, game.game.getScore(), reward, action);
						rf.save(new File(this.replaySavePath.getPath() + "/" + Integer.toString(fc) + ".dat"),
								new File(this.replaySavePath.getPath() + "/" + Integer.toString(fc) + ".png"));
						fc++;
					}
					
					// Training starts with the third game; train() needs more than 54 stored
					// frames, because it calls nextInt(frames − 54).
					if (training && x > 1)
					{
						double loss = train(random, 0.01);
						if (Double.isInfinite(loss) || Double.isNaN(loss))
						{
							System.err.println("[ERR]: Invalid loss of " + Double.toString(loss) + "!");
							// A non-finite loss ends run() at once, without saving the network or
							// settings.
							return;
						}
						nomLoss += loss;
						denomLoss++;
						cntr2++;
						model.t--;
						if (cntr2 >= 32)
						{
							model.t++;
							cntr2 = 0;
						}
					}
					game.game.renderNextFrame();
				}
				// After game over the game, the score baseline and the model's recurrent state are
				// reset before the next game.
				game.game.init();
				previousScore = 0;
				model.resetState();
				if (training)
				{
					// Epsilon uses ts before the increment, so after the first game it is 0.97^0 =
					// 1 and after the second 0.97.
					epsilon = Math.pow(epsilonBase, ts);
					ts++;
					System.out.println("Epsilon: " + epsilon);
					// For games without training steps both sums are zero and the printed average
					// is NaN.
					System.out.println("[DEBUG]: Current loss is: " + Double.toString(nomLoss / denomLoss));
					nomLoss = 0;
					denomLoss = 0;
				}
				// Saves after games x = 0, 25, 50, ... and after the last game.
				if ((x % 25 == 0 || x == maxPlays - 1) && training)
				{
					FileIO.saveNeuralNetwork(savePath, model);
					this.saveSettings();
				}
			}
		}
		catch (Exception e)
		{
			System.err.println("Error while playing game: ");
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the index of the largest entry; ties keep the first index, NaN entries are never
	 * picked, and an empty matrix gives 0.
	 */
	private int evaluateOutput(Matrix m)
	{
		double largest = Double.NEGATIVE_INFINITY;
		int largestIndex = 0;
		for (int i = 0; i < m.w.length; i++)
			if (m.w[i] > largest)
			{
				largestIndex = i;
				largest = m.w[i];
			}
		return largestIndex;
	}
	
	/**
	 * Each pixel becomes the mean of its red, green and blue bytes divided by 256, stored at row
	 * y, column x; white (255,255,255) becomes 255/256 ≈ 0.996.
	 */
	private Matrix grayscale(BufferedImage in) throws Exception
	{
		Matrix toReturn = new Matrix(in.getHeight(), in.getWidth());
		for (int i = 0; i < in.getWidth(); i++)
			for (int j = 0; j < in.getHeight(); j++)
			{
				int argb = in.getRGB(i, j);
				int r = (argb >> 16) & 0xFF;
				int g = (argb >> 8) & 0xFF;
				int b = (argb >> 0) & 0xFF;
				double gray = (r / 3.0) + (g / 3.0) + (b / 3.0);
				// Rescale 0-255 to 0-1
				toReturn.setW(j, i, gray / 256.0);
			}
		return toReturn;
	}
	
	public double getEpsilon()
	{
		return epsilon;
	}
	
	public void setEpsilon(double epsilon)
	{
		this.epsilon = epsilon;
	}
	
	public boolean isTraining()
	{
		return training;
	}
	
	public void setIsTraining(boolean training)
	{
		this.training = training;
	}
	
	public int getMaxPlays()
	{
		return maxPlays;
	}
	
	public void setMaxPlays(int maxPlays)
	{
		this.maxPlays = maxPlays;
	}
	
	/**
	 * One recorded step: the .dat file holds the game score (4 bytes), the reward (8 bytes) and
	 * the action (4 bytes), and the frame goes into a separate PNG.
	 */
	private class ReplayFrame
	{
		private BufferedImage	frame;
		private int				gameScore;
		private double			aiScore;
		private int				action;
		
		private ReplayFrame(BufferedImage frame, int gameScore, double aiScore, int action)
		{
			this.frame = frame;
			this.gameScore = gameScore;
			this.aiScore = aiScore;
			this.action = action;
		}
		
		private void save(File data, File image) throws Exception
		{
			FileOutputStream fos = new FileOutputStream(data);
			fos.write(ByteConverters.intToBytes(gameScore));
			fos.write(ByteConverters.doubleToBytes(aiScore));
			fos.write(ByteConverters.intToBytes(action));
			fos.flush();
			fos.close();
			ImageIO.write(frame, "png", image);
		}
		
		/**
		 * Reads the fields in the same order save writes them.
		 */
		private void load(File data, File image) throws Exception
		{
			FileInputStream fis = new FileInputStream(data);
			byte[] buffer1 = new byte[4];
			byte[] buffer2 = new byte[8];
			fis.read(buffer1);
			this.gameScore = ByteConverters.bytesToInt(buffer1);
			fis.read(buffer2);
			this.aiScore = ByteConverters.bytesToDouble(buffer2);
			fis.read(buffer1);
			this.action = ByteConverters.bytesToInt(buffer1);
			fis.close();
			this.frame = ImageIO.read(image);
		}
		
		public BufferedImage getFrame()
		{
			return this.frame;
		}
		
		public double getReward()
		{
			return this.aiScore;
		}
		
		public int getAction()
		{
			return this.action;
		}
		
	}
	
	/**
	 * Picks a start index r in [4, frames − 51] and loads the 52 replays r−3 … r+48. Replays 0–3
	 * of that window form the input stack, and the action stored with replay 3 gets a discounted
	 * sum of the following rewards as its target. With 100 stored frames r lies in 4…49, so
	 * windows span 1–52 up to 46–97. Index 0 and the last two frames are never used.
	 */
	private double train(Random random, double learningRate) throws Exception
	{
		if (model.t == 0)
			model.t = 1;
		File[] replays = replaySavePath.listFiles();
		int randomFile = random.nextInt(replays.length/2 - 54) + 4;
		int maxForward = 48;
		ReplayFrame[] replayFrames = new ReplayFrame[maxForward+4];
		Tensor netInput = new Tensor(84,84,4);
		for (int j = 0; j < replayFrames.length; j++)
		{
			replayFrames[j] = new ReplayFrame(null,0,0,0);
			replayFrames[j].load(new File(this.replaySavePath.getPath() + "/" + Integer.toString(randomFile-3+j) + ".dat"),
					new File(this.replaySavePath.getPath() + "/" + Integer.toString(randomFile-3+j) + ".png"));
		}
		// Replay 3 is the newest frame, matching slot 3 in run()'s input stack.
		netInput.setMatrixAt(3,grayscale(replayFrames[3].getFrame()));
		netInput.setMatrixAt(2,grayscale(replayFrames[2].getFrame()));
		netInput.setMatrixAt(1,grayscale(replayFrames[1].getFrame()));
		netInput.setMatrixAt(0,grayscale(replayFrames[0].getFrame()));
		// Discounted sum of the following rewards for the action taken; other actions are ignored by the loss
		Matrix targetOutput = new Matrix(3);
		// Target = Σ 0.91^(j−4)·reward_j/5 for j = 4…51; if only replay 6 has reward 1.0 the
		// target is 0.91²·0.2 ≈ 0.166.
		targetOutput.w[replayFrames[3].getAction()] = replayFrames[4].getReward() / 5.0;
		for (int j = 5; j < replayFrames.length; j++)
			targetOutput.w[replayFrames[3].getAction()] += Math.pow(0.91,j-4) * (replayFrames[j].getReward() / 5.0);
		for (int x = 0; x < 3; x++)
			if (x != replayFrames[3].getAction())
				targetOutput.w[x] = Double.NEGATIVE_INFINITY;
		
		
		// This graph records the forward pass; measure, loss backward (filling dw), graph
		// backward, parameter update and cleanUp must run in this order.
		Graph g = new Graph(true);
		Matrix out = model.forward(netInput, g).getMatrixAt(0);
		double loss = this.lossToUse.measure(out, targetOutput);
		this.lossToUse.backward(out, targetOutput);
		g.backward();
		this.method.updateParameters(model, learningRate, 1, null);
		g.cleanUp();
		return loss;
	}
	
	/**
	 * Each conv layer's spatial size matches (previous size − kernel)/first argument + 1:
	 * (84−8)/4+1 = 20, (20−4)/2+1 = 9, (9−3)/1+1 = 7. The flattened 7·7·64 = 3136 values feed two
	 * dense layers ending in one output per action.
	 */
	public static void main(String[] args)
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Random random = new Random();
		
		ConvNet model = new ConvNet();
		model.addLayer(new ConvLayer(4, 84, 84, 4, 8, 8, 32, 0.08D, random, true, 8));
		model.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		model.addLayer(new ConvLayer(2, 20, 20, 32, 4, 4, 64, 0.08D, random, true, 8));
		model.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		model.addLayer(new ConvLayer(1, 9, 9, 64, 3, 3, 64, 0.08D, random, true, 8));
		model.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		model.addLayer(new ConvFlatten(7, 7, 64));
		
		List<Model> fcLayers = new ArrayList<Model>();
		fcLayers.add(new FeedForwardLayer(3136, 512, new LinearUnit(), .08D, random));
		fcLayers.add(new FeedForwardLayer(512, 3, new LinearUnit(), .08D, random));
		NeuralNetwork fc = new NeuralNetwork(fcLayers);
		model.setFullyConnected(fc);
		
		ResourceDisplay rd = null;
		
		try
		{
			// A failure here only disables the resource window; the game still runs.
			rd = new ResourceDisplay(null, "Intel(R) Xeon(R) CPU E5-1620 v4","DDR4 SDRAM PC4-17000, ECC, registered");
			rd.setLocation(650, 16);
			rd.showFrame();
		}
		catch (Exception e)
		{
			System.err.println("Error creating resource display: ");
			e.printStackTrace();
			rd = null;
		}
		
		BreakoutAI ai = null;
		
		try
		{
			// The constructor loads any saved network and settings; if it fails the program exits.
			ai = new BreakoutAI(model, "D:/BreakoutAI.ser", new Adam(0.9, 0.999, 0.0001));
		}
		catch (Exception e)
		{
			System.err.println("Error creating AI: ");
			e.printStackTrace();
			System.exit(1);
		}
		
		// "play" turns off exploration (nextDouble() is never below −1) and training, and plays 3
		// games. Otherwise 1024 games are played starting from epsilon 1.0, which overrides any
		// loaded epsilon until the first game ends.
		boolean playOnly = ((args.length > 0) && (args[0].equalsIgnoreCase("play")));
		
		try
		{
			ai.setEpsilon(1.0);
			if (playOnly)
			{
				ai.setEpsilon(-1);
				ai.setIsTraining(false);
				ai.setMaxPlays(3);
			}
			else
				ai.setMaxPlays(1024);
		}
		catch (Exception e)
		{
			System.err.println("Error starting game: ");
			e.printStackTrace();
			System.exit(1);
		}
		
		Thread t = new Thread(ai);
		t.start();
		
		try
		{
			// Waits for all games to finish before the window is closed.
			t.join();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			Thread.sleep(1000);
			ai.stopGame();
		}
		catch (Exception e)
		{
			System.err.println("Error closing game: ");
			e.printStackTrace();
			System.exit(1);
		}
		
		if (rd != null)
			rd.closeFrame();
		System.exit(0);
	}
}
