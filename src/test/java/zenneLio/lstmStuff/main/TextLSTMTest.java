/*
 * Checks that TextLSTM.generate, given a small text file and a matching network already saved to
 * disk, returns exactly the requested number of characters, each one found somewhere in that file.
 * The test writes the text, takes its input dimension from TextGenerationUnbroken, then saves an
 * untrained four-layer stack sized to it before calling generate.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.*;

import datasets.TextGenerationUnbroken;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import model.*;
import nonlinearity.LinearUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import util.FileIO;

public class TextLSTMTest {

	@Test
	public void generatesFromSavedNetwork(@TempDir Path dir) throws Exception{
		String text = "abc de\nfab! ed";
		File f = dir.resolve("t.txt").toFile();
		Files.writeString(f.toPath(), text);
		Random r = new Random(1);
		// v sizes both the first layer's input and the last layer's output, so the saved network
		// fits the character set that the dataset reads from this same file.
		int v = new TextGenerationUnbroken(f.getPath(), 1, 3, 5, r).inputDimension;
		// generate's stack, untrained, saved where generate loads it
		FileIO.saveNeuralNetwork("FiO.ser", new NeuralNetwork(List.of(new GruLayer(v, 70, .08, r),
				new MultipathLayer(70, 300, 3, .008, r), new LstmLayer(300, 200, .08, r), new FeedForwardLayer(200, v, new LinearUnit(), .08, r))));
		String s = TextLSTM.generate(200, f, r, 0.64);
		assertEquals(200, s.length());
		// The generated string is passed as the failure message, so a stray character shows up in
		// the report.
		assertTrue(s.chars().allMatch(c -> text.indexOf(c) >= 0), s);
	}
}
