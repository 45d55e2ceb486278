/*
 * Runs one training round of TouhouAI on a fake replay and checks that it writes its model and
 * settings files. The test fills G:/TouhouAI/0 with 100 random PNG frames, each paired with a
 * 16-byte .dat record, and marks the folder with important.txt. It then builds the same conv and
 * fully connected network the main program uses and trains it once with Adam. The ser and settings
 * files are deleted before and after, so the checks only see output from this run.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import model.*;
import nonlinearity.*;
import trainer.Adam;

public class TouhouAITest{
	// One round of "TouhouAI train": 32 samples of 384x448x4 take some seconds.
	@Test
	public void trainsOnAnImportantReplay() throws Exception{
		BreakoutAITest.rm("G:");
		File d = new File("G:/TouhouAI/0"), ser = new File("touhouGameAI.ser"), a = new File("touhouGameAI.ser.a");
		// Both outputs are removed first, so the length and epsilon checks cannot pass on files
		// left by an earlier run.
		ser.delete();
		a.delete();
		d.mkdirs();
		Random r = new Random();
		BufferedImage img = new BufferedImage(384, 448, BufferedImage.TYPE_INT_RGB);
		// The same image is reused and only gains one random pixel per pass, so frame i differs
		// from frame i-1 by at most one pixel.
		for(int i = 0; i < 100; i++){
			img.setRGB(r.nextInt(384), r.nextInt(448), r.nextInt());
			ImageIO.write(img, "png", new File(d, i + ".png"));
			// 16 bytes per record: a 4-byte int index, an 8-byte Gaussian double and a 4-byte int
			// in [0, 64), which is as many values as the last layer's 64 outputs.
			Files.write(new File(d, i + ".dat").toPath(), ByteBuffer.allocate(16).putInt(i).putDouble(r.nextGaussian()).putInt(r.nextInt(64)).array());
		}
		Files.writeString(new File(d, "important.txt").toPath(), "x");
		// TouhouAI main's network
		ConvNet m = new ConvNet();
		m.addLayer(new ConvLayer(8, 384, 448, 4, 16, 16, 16, 0.12, r, true, 6));
		m.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		m.addLayer(new ConvLayer(2, 47, 55, 16, 5, 5, 16, 0.1, r, true, 6));
		m.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		m.addLayer(new ConvLayer(2, 22, 26, 16, 4, 4, 16, 0.08, r, true, 6));
		m.addLayer(new ConvLayer(1, 10, 12, 16, 3, 3, 16, 0.04, r, true, 6));
		m.addLayer(new ConvFlatten(8, 10, 16));
		// The flatten output of 8 * 10 * 16 = 1280 values must equal the first FeedForwardLayer's
		// input size.
		m.setFullyConnected(new NeuralNetwork(List.of(new FeedForwardLayer(8 * 10 * 16, 512, new LinearUnit(), 0.008, r), new FeedForwardLayer(512, 64, new LinearUnit(), 0.04, r))));
		try{
			TouhouAI ai = new TouhouAI("th.lnk", m, "touhouGameAI.ser", new Adam(0.9, 0.999, 0.001));
			assertTrue(Double.isFinite(ai.train(new Random(), 1, 0.001, 1)));
			assertTrue(ser.length() > 0);
			// The settings hold epsilon, squared after each training run: 0.9 becomes 0.81.
			assertEquals(0.81, ByteBuffer.wrap(Files.readAllBytes(a.toPath())).getDouble(), 1e-9);
		}finally{
			BreakoutAITest.rm("G:");
			ser.delete();
			a.delete();
		}
	}
}
