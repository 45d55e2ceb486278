/*
 * Runs BreakoutAI on a real game. A training run of three games writes each step to D:/BreakoutAI
 * as a numbered .dat and .png pair and saves the network. A play-only run from that save must then
 * add no files. Standard output and error are captured throughout and checked afterwards, and the
 * D: tree is removed before and after.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.Test;

import autodiff.Graph;
import matrix.Tensor;
import model.*;
import nonlinearity.*;
import trainer.Adam;
import util.FileIO;

public class BreakoutAITest{
	/**
	 * The Random is unseeded, so every call builds different weights. The sizes chain from 84
	 * through (84 - 8) / 4 + 1 = 20 and (20 - 4) / 2 + 1 = 9 to 9 - 3 + 1 = 7, and 7 * 7 * 64 =
	 * 3136 feeds the first fully connected layer.
	 */
	static ConvNet net() throws Exception{
		Random r = new Random();
		ConvNet m = new ConvNet();
		m.addLayer(new ConvLayer(4, 84, 84, 4, 8, 8, 32, 0.08D, r, true, 8));
		m.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		m.addLayer(new ConvLayer(2, 20, 20, 32, 4, 4, 64, 0.08D, r, true, 8));
		m.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		m.addLayer(new ConvLayer(1, 9, 9, 64, 3, 3, 64, 0.08D, r, true, 8));
		m.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		m.addLayer(new ConvFlatten(7, 7, 64));
		m.setFullyConnected(new NeuralNetwork(List.of(new FeedForwardLayer(3136, 512, new LinearUnit(), .08D, r), new FeedForwardLayer(512, 3, new LinearUnit(), .08D, r))));
		return m;
	}

	static void rm(String p) throws IOException{
		// Reverse order deletes children before the directories that hold them.
		if(new File(p).exists()) Files.walk(Path.of(p)).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	static double[] out(ConvNet m) throws Exception{
		Tensor t = new Tensor(84, 84, 4);
		// A constant input of 0.5 on all four slices lets two networks be compared on equal terms.
		for(int i = 0; i < 4; i++) Arrays.fill(t.getMatrixAt(i).w, .5);
		return m.forward(t, new Graph(false)).getMatrixAt(0).w.clone();
	}

	// Plays three games (training from the third on) and then one game in play mode, about a minute or two.
	@Test
	public void trainsOnReplaysThenPlaysWithoutWritingAny() throws Exception{
		rm("D:");
		PrintStream o = System.out, e = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		// Error output goes to the same log, so the final "Error" check covers both streams.
		System.setErr(System.out);
		try{
			ConvNet m = net();
			BreakoutAI ai = new BreakoutAI(m, "D:/BreakoutAI.ser", new Adam(0.9, 0.999, 0.0001));
			ai.setEpsilon(1.0);
			ai.setMaxPlays(3);
			ai.run();
			ai.stopGame();
			File dir = new File("D:/BreakoutAI");
			// Each step writes two files, so half the count is the number of steps.
			int n = dir.list().length / 2;
			assertTrue(n > 54, "" + n);
			// Each reward is the score gained since the step before, and the first step of a new game, at score 0, gains 0.
			int prev = 0, newGames = 0;
			for(int i = 0; i < n; i++){
				// Each .dat holds 16 bytes, read here as an int score followed by a double reward.
				// For example, a step that raises the score from 3 to 4 must store a reward of
				// 0.1.
				assertTrue(new File(dir, i + ".dat").length() == 16 && new File(dir, i + ".png").exists());
				ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(dir, i + ".dat").toPath()));
				int score = b.getInt();
				long reward = Math.round(b.getDouble() * 10);
				// A mismatch is allowed only where a new game starts, at score 0 with a reward of
				// 0.
				if(reward != score - prev){
					assertEquals(0, score);
					assertEquals(0, reward);
					newGames++;
				}
				prev = score;
			}
			assertTrue(newGames > 0);
			assertTrue(new File("D:/BreakoutAI.ser.a").exists());
			// The .ser was saved after the last game, with every training step.
			ConvNet saved = net();
			FileIO.loadNeuralNetwork("D:/BreakoutAI.ser", saved);
			// The net saved after the last game must give exactly the same outputs as the trained
			// net.
			assertArrayEquals(out(m), out(saved));
			BreakoutAI play = new BreakoutAI(net(), "D:/BreakoutAI.ser", new Adam(0.9, 0.999, 0.0001));
			play.setIsTraining(false);
			play.setEpsilon(-1);
			play.setMaxPlays(1);
			play.run();
			play.stopGame();
			// The play run must leave the file count at 2n.
			assertEquals(2 * n, dir.list().length);
		}finally{
			System.setOut(o);
			System.setErr(e);
			o.print(log);
			rm("D:");
		}
		// The log must show "Epsilon: " at least three times, followed later by a loss line that
		// starts with a digit.
		assertTrue(log.toString().matches("(?s)(.*Epsilon: .*){3}.*Current loss is: \\d.*"), log.toString());
		assertFalse(log.toString().contains("Error"));
	}
}
