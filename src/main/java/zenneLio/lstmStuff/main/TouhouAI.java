package zenneLio.lstmStuff.main;

import autodiff.Graph;

import datastructs.TensorDataSequence;
import datastructs.TensorDataSet;
import datastructs.TensorDataStep;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import loss.LossSumOfSquares;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvFlatten;
import model.ConvLayer;
import model.ConvNet;
import model.ConvNonlinLayer;
import model.FeedForwardLayer;
import model.Model;
import model.NeuralNetwork;
import model.TensorLayer;

import nonlinearity.LinearUnit;
import nonlinearity.Nonlinearity;
import nonlinearity.ReLuUnit;

import zenneLio.console.main.Console;
import zenneLio.lstmStuff.gameThingy.TouhouWrapper;
import zenneLio.lstmStuff.gui.ResourceDisplay;
import zenneLio.utils.math.ByteConverters;

import trainer.Adam;
import trainer.NewTrainer;
import trainer.TrainingMethod;

import util.FileIO;

/**
 * Plays Touhou with a convolutional network. The game screen, score and extra lives are captured in their own thread, and key inputs
 * are handled by a separate thread, in order to keep the main AI loop fast.
 *
 */

public class TouhouAI implements Runnable{

	private TouhouWrapper wrapper;
	private Robot robot;
	private int currentlySelectedStage = 1;
	private ConvNet model;
	private ThreadPoolExecutor threadPool;
	private KeyPresser keyPresserThread;
	private GameInput gameIn;
	private ReplayFrame[] replayBuffer;
	private ReplaySaver replaySaver;
	public static final int bufferSizeInSeconds = 10;
	private String savePath;
	private File replaySavePath;
	private NewTrainer trainer;
	/**A random chance that the AI will press a random key, rather than what it wants to press*/
	private double epsilon = 0.9;

	public TouhouAI(String gameExecutable, ConvNet model, String savePath, TrainingMethod method) throws Exception{
		this.wrapper = new TouhouWrapper(new File(gameExecutable));
		this.robot = new Robot();
		this.model = model;
		this.savePath = savePath;
		// A missing settings file keeps the 0.9 default, and one that fails to load falls back to
		// it.
		if (new File(savePath).exists()) FileIO.loadNeuralNetwork(savePath, model);
		if (new File(savePath + ".a").exists()) {
			try {
				loadSettings(savePath + ".a");
			} catch (Exception e) {
				System.err.println("Error loading TouhouAI settings. Using defaults.");
				e.printStackTrace();
				epsilon = 0.9;
			}
		}
		//setup multithreading
		this.threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(8);
		this.keyPresserThread = new KeyPresser();
		this.gameIn = new GameInput();
		//setup replay buffer
		this.replayBuffer = new ReplayFrame[bufferSizeInSeconds * 25];
		this.replaySavePath = new File("G:/TouhouAI/");
		this.replaySaver = new ReplaySaver(replaySavePath);
		this.trainer = new NewTrainer(method, false);
	}

	public void setEpsilon(double newEpsilonVal) {
		this.epsilon = newEpsilonVal;
	}

	/**
	 * The settings file holds only epsilon, as 8 bytes, in the same layout that saveSettings
	 * writes.
	 */
	private void loadSettings(String path) throws Exception{
		FileInputStream fis = new FileInputStream(new File(path));
		byte[] doubleBuffer = new byte[8];
		fis.read(doubleBuffer);
		epsilon = ByteConverters.bytesToDouble(doubleBuffer);
		fis.close();
	}

	private void saveSettings(String path) throws Exception{
		FileOutputStream fos = new FileOutputStream(new File(path));
		fos.write(ByteConverters.doubleToBytes(epsilon));
		fos.close();
	}

	/**
	 * Launches the game and gets everything loaded up
	 * @throws Exception
	 */
	public void startGame() throws Exception{
		this.wrapper.start();
		sleep(1000);
		this.pressKey(KeyEvent.VK_DOWN); //select extra stage
		sleep(1000);
		this.pressKey(KeyEvent.VK_Y);
		sleep(1000);
		this.pressKey(KeyEvent.VK_Y);
		sleep(1000);
		this.pressKey(KeyEvent.VK_Y);
		sleep(1000);
		this.pressKey(KeyEvent.VK_Y);
		sleep(1000);
	}

	/**
	 * Closes the game and returns to desktop.
	 * @throws Exception
	 */
	public void closeGame() throws Exception{
		this.wrapper.stop();
		// Alt is held around the F4 tap so the two arrive as one chord.
		robot.keyPress(KeyEvent.VK_ALT);
		pressKey(KeyEvent.VK_F4);
		robot.keyRelease(KeyEvent.VK_ALT);
	}

	public void selectStage(int stage){
		// For example, going from stage 1 to 3 presses Down twice and from 3 to 1 presses Up
		// twice, with 500 ms between presses.
		if (this.currentlySelectedStage - stage < 0){
			for (int i = 0; i < -(currentlySelectedStage - stage); i++){
				pressKey(KeyEvent.VK_DOWN);
				sleep(500);
			}
		}
		else{
			for (int i = 0; i < (currentlySelectedStage - stage); i++){
				pressKey(KeyEvent.VK_UP);
				sleep(500);
			}
		}
		this.currentlySelectedStage = stage;
	}

	public void startStage(){
		sleep(1000);
		this.pressKey(KeyEvent.VK_Y);
		sleep(1000);
	}

	/**
	 *
	 * @param died do we need to retry?
	 */
	public void finishStage(boolean died){
		if (!died){//finish stage
			sleep(5000);
			this.pressKey(KeyEvent.VK_Y);
			sleep(5000);
			this.pressKey(KeyEvent.VK_X);
			sleep(5000);
		}
		else{// retry
			sleep(1000);
			this.pressKey(KeyEvent.VK_ESCAPE);
			sleep(1000);
			this.pressKey(KeyEvent.VK_DOWN);
			sleep(1500);
			this.pressKey(KeyEvent.VK_Y);
			sleep(1000);
			this.pressKey(KeyEvent.VK_UP);
			sleep(1000);
			this.pressKey(KeyEvent.VK_Y);
			sleep(5000); //wait for retry worldstate to configure
		}
	}

	/**
	 * When called, this will play the current stage with the network, saving replays along the way, and then finish or retry the stage.
	 */
	@Override
	public void run() {
		//clear current state of net
		this.model.resetState();

		this.startStage();

		//We need a rotating buffer of frames so we can generate convolutional data. This is our buffer, FIFO.
		BufferedImage t1 = null;
		BufferedImage t2 = null;
		BufferedImage t3 = null;
		BufferedImage t4 = null;
		Tensor inBuffer = null;
		Matrix outBuffer = null;

		//startup the game hook
		this.gameIn.running = true;
		// The capture thread runs until running is set to false after the loop. Starting it here
		// means screenshots exist by the time the 12 s wait ends.
		this.threadPool.execute(this.gameIn);

		//Wait for 12 seconds before starting main loop.
		sleep(12000);

		try{
			//specific to the neural net.
			Graph g = new Graph(false);
			int gameScore; //ingame score

			while (this.wrapper.getScore() == -1) sleep(10);
			sleep(100);
			inBuffer = new Tensor(384, 448, 4);

			boolean died = false;

			//fps timing stuff
			long fpsTimer = System.currentTimeMillis();
			long thingTimer = System.nanoTime();
			// 1e9 / 27 is about 37,037,037 ns between ticks, a target of 27 decisions per second.
			long targetTime = (long) (1000000000.0 / 27);
			int seconds = 0;
			int previousScore = 0;
			int previousLives = 8;
			Random random = new Random();

			//ready, let's start the main loop.
			double totalReward = 0;
			int fps = 0;
			while (this.wrapper.isInStage()){

				if (System.nanoTime() - thingTimer >= targetTime){

					//save some frames to our replay buffer
					thingTimer = System.nanoTime();
					t1 = t2;
					t2 = t3;
					t3 = t4;
					t4 = this.gameIn.getScreenshot();
					gameScore = this.gameIn.getScore();

					// Now, we need to calculate the reward. We do this by taking the change in our game score since the last frame, minus a
					// constant penalty of 1 per frame, and scaling it down by 40.
					double reward = gameScore - previousScore - 1;
					reward = reward / 40;

					previousScore = gameScore;

					// A death costs -2.5. The death that brings the lives reading to 6 ends the
					// run (see the check below) and costs -5 in total.
					if (gameIn.getExtraLives() < previousLives){
						reward -= 2.50; //life lost
						if (gameIn.getExtraLives() == 6){
							reward -= 2.50; //other death penalty again
						}
					}
					if (gameIn.getExtraLives() > previousLives){
						reward += 5; //new life awarded
					}

					totalReward += reward;

					// t1 is non-null only after four captures, so the net first runs on the fourth
					// tick. The reward and score bookkeeping above still runs on the earlier
					// ticks.
					if (t1 == null){
						continue;
					}

					//shift frames
					inBuffer.setMatrixAt(0, inBuffer.getMatrixAt(1));
					inBuffer.setMatrixAt(1, inBuffer.getMatrixAt(2));
					inBuffer.setMatrixAt(2, inBuffer.getMatrixAt(3));
					inBuffer.setMatrixAt(3, this.grayscale(t4));
					// The replay buffer is newest-first: index 0 is the current frame and the
					// oldest entry drops off the end. Its 250 slots cover about 9 seconds at the
					// 27 Hz target.
					for (int i = this.replayBuffer.length - 1; i > 0; i--) {
						this.replayBuffer[i] = this.replayBuffer[i - 1];
					}

					//Send the last 4 frames through the model.
					outBuffer = this.model.forward(inBuffer, g).getMatrixAt(0);

					//Then press the keys and save the values to replay buffer.
					int action = this.evaluateOutput(outBuffer); //decode output matrix
					this.replayBuffer[0] = new ReplayFrame(t4, gameScore, reward, action);

					if (gameIn.getExtraLives() < previousLives){//AI just died, save replay
						// replayFrames is the array the saver reads from, and the copy below must
						// not overwrite it mid-save. A running save is therefore aborted and
						// waited out first.
						if (this.replaySaver.saving){//wait to capture unfinished replay
							this.replaySaver.abort = true;
							if (this.replaySaver.saving){
								while (this.replaySaver.saving){
									sleep(1);
								}
							}
						}
						System.arraycopy(this.replayBuffer, 0, this.replaySaver.replayFrames, 0, this.replayBuffer.length);
						this.replaySaver.important = true;
						this.threadPool.execute(this.replaySaver);
					}

					previousLives = gameIn.getExtraLives();

					fps++;
					if (System.currentTimeMillis() - fpsTimer >= 1000){
						fpsTimer = System.currentTimeMillis();
						//Clear out garbage
						System.gc();
						seconds += 1;
						if (seconds >= TouhouAI.bufferSizeInSeconds){
							seconds = 0;
							//If we have reached an interval, sometimes save the current replay buffer contents in the replay save thread.
							if (random.nextInt(4) == 0){
								// A running save is skipped rather than waited for, so it is never
								// disturbed.
								if (!this.replaySaver.saving){
									System.arraycopy(this.replayBuffer, 0, this.replaySaver.replayFrames, 0, this.replayBuffer.length);
									this.replaySaver.important = false;
									this.threadPool.execute(this.replaySaver);
								}
							}
						}
						System.out.println("[DEBUG] FPS: " + Integer.toString(fps));
						fps = 0;
						System.out.println(
											"[DEBUG] Game Score = " + Integer.toString(this.gameIn.getScore()) + " | Total reward = " + Double.toString(totalReward) + " | Last reward: " + Double.toString(reward) + " | Extra lives = "
														+ Integer.toString(this.gameIn.getExtraLives() - 6));
					}

					// A reading of 6 is shown as 0 extra lives in the debug line, and it ends the
					// run as a death.
					if (this.gameIn.getExtraLives() == 6){
						died = true;
						break;
					}
				}
			}
			if (!died){
				//Player must have won the stage or something, go ahead and save replay anyways.
				if (this.replaySaver.saving){
					while (this.replaySaver.saving){
						sleep(1);
					}
				}
				System.arraycopy(this.replayBuffer, 0, this.replaySaver.replayFrames, 0, this.replayBuffer.length);
				this.replaySaver.important = true;
				this.threadPool.execute(this.replaySaver);
			}

			//clean up
			this.model.resetState();
			this.gameIn.running = false;
			// Shift and Y can still be held from the last action, so every key is released before
			// the menus are driven.
			this.robot.keyRelease(KeyEvent.VK_RIGHT);
			this.robot.keyRelease(KeyEvent.VK_LEFT);
			this.robot.keyRelease(KeyEvent.VK_UP);
			this.robot.keyRelease(KeyEvent.VK_DOWN);
			this.robot.keyRelease(KeyEvent.VK_SHIFT);
			this.robot.keyRelease(KeyEvent.VK_Y);
			this.finishStage(died);
			Thread.sleep(15000);
		}catch (Exception e){
			System.err.println("Error in main thread: ");
			e.printStackTrace();
			try{
				this.closeGame();
			}catch (Exception e1){
				e1.printStackTrace();
			}
			return;
		}
	}

	/**
	 * Uses its own thread to capture the game screen, score and extra lives, in order to not slow down the main AI thread.
	 */
	private class GameInput implements Runnable{

		private BufferedImage screenshot;
		private int score = 0;
		private int extraLives = 0;
		private boolean running = false;
		private BufferedImage fullScreenshot;

		@Override
		public void run() {
			long debugTimer = System.currentTimeMillis();
			int fps = 0;
			long fpsTimer = System.currentTimeMillis();
			double targetTime = 1000.0 / 30;
			while (this.running){
				// Captures at most about 30 times per second. The 2 ms sleep below keeps the loop
				// from spinning between captures.
				if (System.currentTimeMillis() - fpsTimer >= targetTime){
					fpsTimer = System.currentTimeMillis();
					try{
						this.score = wrapper.getScore();
					}catch (Exception e){
						e.printStackTrace();
					}
					this.fullScreenshot = wrapper.getGameScreen();
					// The crop must stay 384 by 448 to match the sizes used for the input tensors.
					screenshot = this.fullScreenshot.getSubimage(32, 16, 384, 448);
					this.extraLives = wrapper.getExtraLivesFromGameScreen(this.fullScreenshot);
					fps++;
					if (System.currentTimeMillis() - debugTimer >= 1000){
						debugTimer = System.currentTimeMillis();
						System.out.println("[DEBUG] Game capture FPS = " + Integer.toString(fps));
						fps = 0;
					}
				}
				try{
					Thread.sleep(2);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}

		public BufferedImage getScreenshot() {
			return screenshot;
		}

		public int getScore() {
			return this.score;
		}

		public int getExtraLives() {
			return this.extraLives;
		}
	}

	private Random randomKeyRandom = new Random();

	/**
	 * Picks one of 64 actions as a 6-bit mask, starts the key presser with it and returns the mask
	 * so it can be stored with the frame. The model's last layer and the dataset's output
	 * dimension must both stay at 64 = 2^6.
	 */
	private int evaluateOutput(Matrix m){

		// We already know we will be outputting 64 values, so let's just get the top prediction.
		// Each bit of the chosen index stands for one button: right, left, up, down, shift and Y.
		int i = this.findLargestIndx(m);

		//If we have an epsilon above 0, roll the dice to see if we need to pick a random key (regardless of what the net wanted!)
		if (this.epsilon > 0){
			// Only reached when epsilon > 0, so setEpsilon(-1) turns random actions off entirely.
			// A random action always has exactly one of right/left and one of up/down; e.g. right
			// + down + shift = 1 | 8 | 16 = 25.
			if (this.randomKeyRandom.nextDouble() <= this.epsilon){
				i = 0;
				if (this.randomKeyRandom.nextInt(2) == 0) i |= 1;
				else i |= 2;
				if (this.randomKeyRandom.nextInt(2) == 0) i |= 4;
				else i |= 8;
				if (this.randomKeyRandom.nextInt(3) != 0) i |= 16; //2/3 chance to press shift
				if (this.randomKeyRandom.nextInt(3) != 0) i |= 32; //2/3 chance to press Y
			}
		}

		//Press keys
		this.keyPresserThread.keys = i;
		this.threadPool.execute(this.keyPresserThread);
		return i;
	}

	private int findLargestIndx(Matrix m){
		int largestIndx = 0;
		// Ties keep the lowest index. If no output exceeds -100000000, or all are NaN, action 0 is
		// returned, which presses no keys.
		double largest = -100000000;
		for(int i = 0; i < m.w.length; i++){
			if (m.w[i] > largest){
				largestIndx = i;
				largest = m.w[i];
			}
		}
		return largestIndx;
	}

	/**
	 * One shared instance. The arrows are tapped for 20 ms on each run, while Shift and Y are
	 * pressed or released only when their bit changes, so they stay held across actions.
	 */
	private class KeyPresser implements Runnable{

		private int keys;
		private boolean r;
		private boolean l;
		private boolean u;
		private boolean d;
		private boolean s;
		private boolean y;
		private boolean old_y;
		private boolean old_s = false;

		@Override
		public void run() {
			this.r = this.isBitSet(this.keys, 0);
			this.l = this.isBitSet(this.keys, 1);
			this.u = this.isBitSet(this.keys, 2);
			this.d = this.isBitSet(this.keys, 3);
			// The previous state must be saved before the new bits overwrite it, because the edge
			// checks below depend on it.
			this.old_s = this.s;
			this.s = this.isBitSet(this.keys, 4);

			this.old_y = this.y;
			this.y = this.isBitSet(this.keys, 5);

			if (this.old_y && !this.y) robot.keyRelease(KeyEvent.VK_Y);
			if (!this.old_y && this.y) robot.keyPress(KeyEvent.VK_Y);

			if (this.old_s && !this.s) robot.keyRelease(KeyEvent.VK_SHIFT);
			if (!this.old_s && this.s) robot.keyPress(KeyEvent.VK_SHIFT);

			if (this.r) robot.keyPress(KeyEvent.VK_RIGHT);
			if (this.l) robot.keyPress(KeyEvent.VK_LEFT);
			if (this.u) robot.keyPress(KeyEvent.VK_UP);
			if (this.d) robot.keyPress(KeyEvent.VK_DOWN);

			try{
				Thread.sleep(20);
			}catch (Exception e){
				e.printStackTrace();
			}

			if (this.r) robot.keyRelease(KeyEvent.VK_RIGHT);
			if (this.l) robot.keyRelease(KeyEvent.VK_LEFT);
			if (this.u) robot.keyRelease(KeyEvent.VK_UP);
			if (this.d) robot.keyRelease(KeyEvent.VK_DOWN);
		}

		private boolean isBitSet(int i, int position){
			if (((i >> position) & 1) == 1){
				return true;
			}
			return false;
		}
	}

	/**
	 * Averages R, G and B, ignoring alpha, and scales to [0, 1): white 255 gives 255 / 256, about
	 * 0.996. The matrix is indexed as (row = y, column = x).
	 */
	public Matrix grayscale(BufferedImage in) throws Exception{
		Matrix toReturn = new Matrix(in.getHeight(), in.getWidth());
		for (int i = 0; i < in.getWidth(); i++) {
			for (int j = 0; j < in.getHeight(); j++) {
				int argb = in.getRGB(i, j);
				int r = (argb >> 16) & 0xff;
				int g = (argb >> 8) & 0xff;
				int b = (argb >> 0) & 0xff;
				float gray = r / 3.0f + g / 3.0f + b / 3.0f;
				toReturn.setW(j, i, gray / 256.0f);
			}
		}
		return toReturn;
	}

	private void pressKey(int keycode) {
		this.robot.keyPress(keycode);
		this.sleep(20);
		this.robot.keyRelease(keycode);
	}

	private void sleep(long duration) {
		try {
			Thread.sleep(duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A single recorded frame together with its game score, reward and action
	 *
	 */
	private class ReplayFrame{
		private BufferedImage frame;
		private int gameScore;
		private double aiScore;
		private int action;

		private ReplayFrame(BufferedImage frame, int gameScore, double aiScore, int action) {
			this.frame = frame;
			this.gameScore = gameScore;
			this.aiScore = aiScore;
			this.action = action;
		}

		/**
		 * Saves image and data to 2 files.
		 * @param data
		 * @param image
		 * @throws Exception
		 */
		private void save(File data, File image) throws Exception{
			// load() reads a 4-byte int, an 8-byte double and a 4-byte int in this order, so both
			// methods must change together.
			FileOutputStream fos = new FileOutputStream(data);
			fos.write(ByteConverters.intToBytes(this.gameScore));
			fos.write(ByteConverters.doubleToBytes(this.aiScore));
			fos.write(ByteConverters.intToBytes(this.action));
			fos.flush();
			fos.close();
			ImageIO.write(this.frame, "png", image);
		}

		/**
		 * Loads image and data from 2 files.
		 * @param data must be an existing .dat file
		 * @param image must be an existing .png file
		 * @throws Exception if files are not formatted properly or don't exist
		 */
		private void load(File data, File image) throws Exception{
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

		public BufferedImage getFrame() {
			return frame;
		}

		public double getReward() {
			return aiScore;
		}

		public int getAction() {
			return this.action;
		}
	}

	/**
	 * When run, saves contents of the replay buffer to disk in the base folder. Each replay gets its own numbered folder, holding
	 * $frame.dat and $frame.png for each frame. GameScore, AIScore, and action are stored in the .dat file, and the image in the .png file.
	 *
	 */
	private class ReplaySaver implements Runnable{

		private volatile boolean saving = false;
		private volatile boolean abort = false;
		private boolean important = false;
		/**
		 * The caller fills this with System.arraycopy before each execute. Because it is a
		 * separate array, the live buffer can keep shifting during a save.
		 */
		private ReplayFrame[] replayFrames;
		private File baseFolder;

		private ReplaySaver(File baseFolder) {
			this.replayFrames = new ReplayFrame[bufferSizeInSeconds * 25];
			this.baseFolder = baseFolder;

			//create base folder if it doesn't exist
			baseFolder.mkdirs();
		}

		@Override
		public void run() {
			this.saving = true;
			this.abort = false;
			long startTime = System.currentTimeMillis();
			System.err.println("[DEBUG] Saving replay buffer");
			//use the number of existing entries as the name of our own directory
			int fileCount = this.baseFolder.list().length;
			File folder = new File(baseFolder.toString() + "/" + Integer.toString(fileCount));

			try{
				folder.mkdir();
				for (int i = 0; i < this.replayFrames.length; i++){
					// An aborted save, or a buffer not yet full, leaves a folder with only the frames
					// written so far. ReplayDataset ignores folders with fewer than 200 files.
					if (replayFrames[i] == null) break;
					if (this.abort){
						this.abort = false;
						break;
					}
					replayFrames[i].save(new File(folder.getPath() + "/" + Integer.toString(i) + ".dat"), new File(folder.getPath() + "/" + Integer.toString(i) + ".png"));
				}

				//Mark important replays with an important.txt file so the trainer can pick them out.
				if (this.important){
					File f = new File(folder.getPath() + "/important.txt");
					FileOutputStream fos = new FileOutputStream(f);
					fos.write("This an extremely important replay....and stuffz.".getBytes());
					fos.close();
				}
			}catch (Exception e){
				System.err.println("The replay saver thread has encountered an error. Program will continue, but training performance my be harmed. Error: ");
				e.printStackTrace();
				this.saving = false;
			}
			System.err.println("[DEBUG] Finished saving replay buffer. Took " + Long.toString((System.currentTimeMillis() - startTime) / 1000) + " seconds");
			this.saving = false;
		}
	}


	/**
	 * Trains the model
	 * @throws Exception
	 */
	public double train(Random random, int epochs, double learningRate, int reportEveryNthEpoch) throws Exception{
		System.out.println("[DEBUG] Training starts");
		List<Integer> cs = new ArrayList<Integer>();
		//use all available cores for the conv layers while training
		for (TensorLayer tl : this.model.getLayers()){
			if (tl instanceof ConvLayer){
				cs.add(((ConvLayer)tl).getCores());
				((ConvLayer)tl).setCores(Runtime.getRuntime().availableProcessors());
			}
		}
		ReplayDataset dataset = new ReplayDataset(this.replaySavePath, 32, random);
		// The model is reloaded from disk before every training run, so training always resumes
		// from the last saved file.
		if (new File(this.savePath).exists()) {
			System.out.println("initializing model from saved state...");
			FileIO.loadNeuralNetwork(this.savePath, this.model);
		}
		double currLoss = this.trainer.trainConvNet(this.model, learningRate, epochs, dataset, reportEveryNthEpoch, this.savePath, false, false, random, null);
		//dereference stuff
		dataset = null;
		System.out.println("Autosaving model...");
		FileIO.saveNeuralNetwork(this.savePath, this.model);
		System.gc();
		System.out.println("[DEBUG] Training finished");
		// Squaring decays quickly from the 0.9 default: 0.81, 0.656, 0.430, 0.185, 0.034, 0.0012,
		// and then 0.0000014 is set to 0. Random keys therefore stop after seven training runs.
		this.epsilon *= this.epsilon; //square epsilon so random key presses decay after each training run
		if (this.epsilon < 0.001) this.epsilon = 0;
		System.out.println("Epsilon is now " + Double.toString(this.epsilon));
		int z = 0;
		for (TensorLayer tl : this.model.getLayers()){
			if (tl instanceof ConvLayer){
				((ConvLayer)tl).setCores(cs.get(z));
				z++;
			}
		}
		try{
			this.saveSettings(this.savePath + ".a");
		}catch (Exception e){
			System.err.println("Error saving settings");
			e.printStackTrace();
		}
		return currLoss;
	}

	/**
	 * Replay dataset is a training set generated from actual model replays
	 *
	 *
	 */
	private class ReplayDataset extends TensorDataSet{

		private ReplayDataset(File replayFolder, int maxSize, Random random) throws Exception{

			this.inputDimension = new TensorDimensions(384, 448, 4);
			this.outputDimension = new TensorDimensions(1, 64, 1);

			this.lossTraining = new LossSumOfSquares();
			this.lossReporting = new LossSumOfSquares();

			this.training = new ArrayList<TensorDataSequence>();

			//First, keep only replays with at least 200 files, and sort them into lists of importantReplays and unimportantReplays
			File[] replays = replayFolder.listFiles();
			List<File> importantReplays = new ArrayList<File>();
			List<File> unimportantReplays = new ArrayList<File>();
			for (File f : replays){
				// 200 files is 100 frames, since each frame is a .dat plus a .png.
				if (f.listFiles().length >= 200){
					if (this.isImportant(f)){
						importantReplays.add(f);
					}
					else{
						unimportantReplays.add(f);
					}
				}
			}

			if (importantReplays.size() == 0 && unimportantReplays.size() == 0) throw new Exception("No usable replays found");

			unimportantReplays.isEmpty();
			//only important replays are used for training
			if (!importantReplays.isEmpty()){
				this.addData(random, maxSize, importantReplays);
			}

			// Reached when only unimportant replays exist, or when every sample failed to load.
			if (this.training.isEmpty()) throw new Exception("No data loaded successfully; dataset is empty");

			//clean up garbage
			System.gc();
		}

		private void addData(Random random, int maxSize, List<File> replayFiles) throws Exception{
			//Generate maxSize data pairs from random replays into a single sequence.
			TensorDataSequence seq = new TensorDataSequence();
			for (int i = 0; i < maxSize; i++){
				System.out.println(Integer.toString(i + 1) + "/" + Integer.toString(maxSize));
				//First, take a random replay from replayFiles and a random frame from that replay. From this we read 4 input frames plus up to
				//30 following frames for the rewards. Note that there may be I/O errors if something goes wrong here
				int randomReplay = random.nextInt(replayFiles.size());
				File[] fs = replayFiles.get(randomReplay).listFiles();
				// Each frame is saved as a .dat and a .png, so fs.length / 2 is the frame count,
				// and an important.txt marker is lost in the division. With 250 frames this picks
				// randomFile in [5, 244]. Reads then span randomFile - maxForward up to randomFile
				// + 3, which stays inside [0, 249]. The 200-file filter guarantees at least 100
				// frames, so the bound passed to nextInt is always positive.
				int randomFile = random.nextInt(fs.length / 2 - 10) + 5;
				// Replay files are numbered newest first, so lower numbers lie later in time.
				// maxForward caps how many later frames are read, at most 30, and fewer near the
				// newest end.
				int maxForward = randomFile >= 30 ? 30 : randomFile;
				//Read the frames into an array of ReplayFrame objects. If any error occurs, skip this sample.
				ReplayFrame[] replayFrames = new ReplayFrame[maxForward + 4];
				//Now we need to grayscale the first 4 frames to make our input tensor. Although we obtained the image in RGB format, the AI works on grayscale.
				Tensor netInput = new Tensor(384, 448, 4);
				try{
					for (int j = 0; j < replayFrames.length; j++){
						replayFrames[j] = new ReplayFrame(null, 0, 0, 0);
						// j = 0 reads randomFile + 3, the oldest frame, so replayFrames[0..3] run
						// oldest to newest like the live input slots. replayFrames[3] is the frame
						// where the action was taken, and replayFrames[4] onward are the frames
						// that came after it.
						replayFrames[j].load(new File(replayFiles.get(randomReplay).getPath() + "/" + Integer.toString(randomFile + 3 - j) + ".dat"),
																new File(replayFiles.get(randomReplay).getPath() + "/" + Integer.toString(randomFile + 3 - j) + ".png"));
					}

					//Now we add the frames to the input tensor.
					netInput.setMatrixAt(3, grayscale(replayFrames[3].getFrame()));
					netInput.setMatrixAt(2, grayscale(replayFrames[2].getFrame()));
					netInput.setMatrixAt(1, grayscale(replayFrames[1].getFrame()));
					netInput.setMatrixAt(0, grayscale(replayFrames[0].getFrame()));
				}catch (Exception e){
					System.err.println("Error reading a replay frame. Skipping this one (" + Integer.toString(randomFile) + "). Error: ");
					e.printStackTrace();
					continue;
				}

				//The target for the chosen action is the sum of the following rewards (scaled by 1/5), discounted by 0.8 per frame.
				Tensor targetOutput = new Tensor(1, 64, 1);

				// For example, a following reward of 1.0 adds 0.2 at j = 4 and 0.16 at j = 5. With
				// no score change every frame gives -1/40, so 30 frames sum to about -0.005 *
				// 4.99, or -0.025. A life loss of -2.5 one frame later contributes -0.5.
				targetOutput.getMatrixAt(0).w[replayFrames[3].getAction()] = replayFrames[4].getReward() / 5;
				for (int j = 5; j < replayFrames.length; j++) {
					targetOutput.getMatrixAt(0).w[replayFrames[3].getAction()] += Math.pow(0.8, j - 4) * (replayFrames[j].getReward() / 5);
				}

				//All other actions get negative infinity as target
				for (int x = 0; x < 64; x++) {
					if (x != replayFrames[3].getAction()) {
						targetOutput.getMatrixAt(0).w[x] = Double.NEGATIVE_INFINITY;
					}
				}

				//clamp the target to [-2.5, 2.5]
				if (targetOutput.getMatrixAt(0).w[replayFrames[3].getAction()] < -2.5) targetOutput.getMatrixAt(0).w[replayFrames[3].getAction()] = -2.5;
				if (targetOutput.getMatrixAt(0).w[replayFrames[3].getAction()] > 2.5) targetOutput.getMatrixAt(0).w[replayFrames[3].getAction()] = 2.5;
				seq.addDataStep(new TensorDataStep(netInput, targetOutput));
			}
			this.training.add(seq);
		}

		private boolean isImportant(File f){
			for (String s : f.list()){
				if (s.contains("important.txt")){
					return true;
				}
			}
			return false;
		}

		@Override
		public void DisplayReport(ConvNet model, Random rng, Console c) throws Exception {
		}

		@Override
		public Nonlinearity getModelOutputUnitToUse() {
			return new LinearUnit();
		}
	}

	public static void main(String[] args) {
		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}catch (Exception e){
			e.printStackTrace();
		}

		TouhouAI ai = null;

		//create the AI
		Random random = new Random();
		ConvNet model = new ConvNet();
		//Our convolutional layers coarsely extract important features in the image, and then the fully connected layer combines it all and says "do this because..."
		model.addLayer(new ConvLayer(8, 384, 448, 4, 16, 16, 16, 0.12, random, true, 6));
		model.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		model.addLayer(new ConvLayer(2, 47, 55, 16, 5, 5, 16, 0.1, random, true, 6));
		model.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		model.addLayer(new ConvLayer(2, 22, 26, 16, 4, 4, 16, 0.08, random, true, 6));
		model.addLayer(new ConvLayer(1, 10, 12, 16, 3, 3, 16, 0.04, random, true, 6));
		//Now flatten the output of the conv layers before sending it to the fully connected net
		model.addLayer(new ConvFlatten(8, 10, 16));
		List<Model> models = new ArrayList<Model>();
		models.add(new FeedForwardLayer(8 * 10 * 16, 512, new LinearUnit(), 0.008, random));
		// 64 outputs, one for each 6-bit key mask.
		models.add(new FeedForwardLayer(512, 64, new LinearUnit(), 0.04, random));
		NeuralNetwork nn = new NeuralNetwork(models);
		model.setFullyConnected(nn);
		ResourceDisplay rd = null;
		try{
			rd = new ResourceDisplay(null, "Intel(R) Xeon(R) CPU E5-1620 v4", "DDR4 SDRAM PC4-17000, ECC, registered");
			rd.setLocation(650, 16);
			rd.showFrame();
		}catch (Exception e){
			System.err.println("Error creating resource display: ");
			e.printStackTrace();
			rd = null;
		}
		try{
			ai = new TouhouAI("th.lnk", model, "touhouGameAI.ser", new Adam(0.9, 0.999, 0.001));
		}catch (Exception e){
			System.err.println("Error creating AI: ");
			e.printStackTrace();
			System.exit(1);
		}
		boolean trainOnly = false;
		if (args.length > 0) if (args[0].equalsIgnoreCase("train")) trainOnly = true;
		if (!trainOnly){
			// The loaded epsilon is put back after play, for training to decay.
			double epsilon = ai.epsilon;
			try{
				// In play mode, epsilon -1 disables random actions, so the replays record only
				// what the net chose.
				ai.setEpsilon(-1);
				ai.startGame();
			}catch (Exception e){
				System.err.println("Error starting game: ");
				e.printStackTrace();
				System.exit(1);
			}
			ai.selectStage(3); //3rd stage
			Thread t = new Thread(ai);
			t.start();
			try{
				t.join();
			}catch (Exception e){
				e.printStackTrace();
			}
			try{
				Thread.sleep(1000);
				ai.closeGame();
			}catch (Exception e){
				System.err.println("Error closing game: ");
				e.printStackTrace();
				System.exit(1);
			}
			ai.setEpsilon(epsilon);
		}
		try{
			File fff = new File("touhouAIBackups/");
			if (!fff.exists()) fff.mkdir();
			for (int i = 0; i < 50; i++){
				System.err.println(Integer.toString(i) + "/50");
				double loss = ai.train(new Random(), 1, 0.001, 1);
				System.out.println("Loss after training is " + Double.toString(loss));
				//create a backup of the network
				System.out.println("Creating backup of network...");
				// Names use only the current minute, so backups from the same minute of different
				// hours overwrite each other.
				FileOutputStream fos = new FileOutputStream("touhouAIBackups/touhouGameAI_backup" + Integer.toString(LocalDateTime.now().getMinute()) + ".ser");
				Files.copy(new File("touhouGameAI.ser").toPath(), fos);
				fos.close();
				//Also, create a txt file to keep note of how good it is at the end of this specific backup in terms of loss.
				fos = new FileOutputStream("touhouAIBackups/touhouGameAI_backup" + Integer.toString(LocalDateTime.now().getMinute()) + ".txt");
				fos.write(("Last reported loss here was: " + Double.toString(loss)).getBytes());
				fos.flush();
				fos.close();
			}
		}catch (Exception e){
			System.err.println("Error training model: ");
			e.printStackTrace();
			System.exit(1);
		}
		if (rd != null) rd.closeFrame();
		System.exit(0);
	}
}
