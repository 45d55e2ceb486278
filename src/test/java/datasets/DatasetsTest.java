/*
 * Tests the dataset builders and loaders end to end: each test writes small inputs into a
 * temporary folder, checks the one-hot steps a data set produced against the expected characters,
 * bytes or pixels, then trains a small network on it through train. hot decodes a one-hot vector,
 * and replay builds a scripted model that answers a fixed byte stream so generation can be checked
 * without training. JUnit creates a fresh instance per test, so each starts from the same seeded
 * Random.
 */
package datasets;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

import autodiff.Graph;
import matrix.*;
import model.*;
import datastructs.*;
import trainer.*;
import util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DatasetsTest{
	/**
	 * CH maps a one-hot index to a character for the NerdPonies checks; TEXT is the sample text
	 * for the text and compression tests.
	 */
	static final String CH = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890.@#_:/-, \n", TEXT = "the cat sat on the mat, then the hat.\n";
	@TempDir Path dir;
	Random r = new Random(5);
	NeuralNetwork net;

	/** One epoch with a report after it; the report must print a perplexity */
	void train(DataSet d) throws Exception{
		// A six-unit LSTM feeding a feed-forward layer that ends in the unit the data set asks
		// for.
		net = new NeuralNetwork(List.of(new LstmLayer(d.inputDimension, 6, .08, r), new FeedForwardLayer(6, d.outputDimension, d.getModelOutputUnitToUse(), .08, r)));
		TextGenerationUnbroken.reportPerplexity = true;
		PrintStream o = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Output is captured so the report text can be checked; finally restores the real stream
		// even if training throws.
		System.setOut(new PrintStream(b));
		try{
			new NewTrainer(new RMSProp()).train(net, .01, 1, d, 1, null, false, false, r, null);
		}finally{
			System.setOut(o);
		}
		// Matches any output where erplexity is followed, after non-digits, by a digit.
		assertTrue(b.toString().matches("(?s).*erplexity[^\\d]*\\d.*"));
	}

	/**
	 * Returns the single non-zero index, failing unless exactly one entry is non-zero and it
	 * equals 1.
	 */
	static int hot(Matrix m){
		int k = 0;
		for(int i = 0; i < m.w.length; i++)
			if(m.w[i] != 0)
				k = i;
		assertEquals(1, Arrays.stream(m.w).filter(v -> v != 0).count());
		assertEquals(1, m.w[k]);
		return k;
	}

	BufferedImage img(int fill, int... column0){
		BufferedImage i = new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB);
		for(int p = 0; p < 24; p++)
			i.setRGB(p % 4, p / 4, p / 4 < column0.length && p % 4 == 0 ? column0[p / 4] : fill);
		return i;
	}

	String text(BufferedImage i) throws Exception{
		File f = dir.resolve("image.txt").toFile();
		// Each call writes the same file, so only the latest image's text is kept.
		ImageUtil.toText(i, f, "Nerd Pony database by SampleModder");
		return Files.readString(f.toPath());
	}

	@Test
	public void nerdPonies() throws Exception{
		int g = 0x808080, w = 0xffffff, red = Color.RED.getRGB(), blue = Color.BLUE.getRGB();
		BufferedImage a = img(0x10ff20), b = img(0x3366cc, blue);
		File base = dir.resolve("base.png").toFile();
		ImageIO.write(img(g), "png", base);
		NerdPonies d = new NerdPonies(base, new NerdPone(a, NerdPone.RACE_PEGASUS, Color.RED, Color.BLUE), new NerdPone(b, NerdPone.RACE_UNICORN, Color.RED));
		assertEquals(2, d.training.size(), "ponies named by the same millisecond overwrite each other");
		Set<String> got = new HashSet<>();
		// Inputs and targets are joined per sequence and gathered in a Set, so sequence order does
		// not matter.
		for(DataSequence s : d.training){
			String in = "", out = "";
			for(DataStep st : s.steps){
				in += CH.charAt(hot(st.input));
				out += CH.charAt(hot(st.targetOutput));
			}
			got.add(in + out);
		}
		// Expected inputs are the grey base with column 0 set per pony, the two races giving the
		// pairs (0, w) and (w, 0) before the colours; expected targets are the pony image's own
		// text.
		assertEquals(Set.of(text(img(g, 0, w, red, blue)) + text(a), text(img(g, w, 0, red)) + text(b)), got);
		train(d);
	}

	static byte[] deflate(byte[] b){
		Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
		d.setInput(b);
		d.finish();
		// b.length + 99 leaves room for input that does not compress, and copyOf trims to the
		// bytes written.
		byte[] o = new byte[b.length + 99];
		return Arrays.copyOf(o, d.deflate(o));
	}

	/** Answers the given bytes one by one, then the end marker */
	static Model replay(byte[] b){
		return new Model(){
			int i;
			public Matrix forward(Matrix in, Graph g){
				// The first input must be one-hot at the marker 256, each later one at the byte
				// answered before it.
				assertEquals(1, in.w[i > 0 ? b[i - 1] & 255 : 256]);
				Matrix m = new Matrix(257);
				// A score of 1000 leaves every other softmax probability at e^-1000, which
				// underflows to 0, so sampling returns this index whatever the rng draws.
				m.w[i < b.length ? b[i++] & 255 : 256] = 1000;
				return m;
			}
			public void resetState(){}
			public List<Matrix> getParameters(){return null;}
			public void saveState(FileOutputStream f){}
			public void loadState(FileInputStream f){}
		};
	}

	@Test
	public void compressedSet() throws Exception{
		byte[] big = new byte[12000], small = "hello compressed world".getBytes(), text = new byte[400];
		r.nextBytes(big);
		r.nextBytes(text);
		Files.writeString(dir.resolve("a"), TEXT.repeat(20));
		Files.write(dir.resolve("b"), small);
		Files.write(dir.resolve("c"), big); // over 10000 bytes compressed: left out
		CompressedSet d = new CompressedSet(new File[]{dir.resolve("a").toFile(), dir.resolve("b").toFile(), dir.resolve("c").toFile()});
		// training keeps a and b in the order given, so index 1 is b's sequence.
		assertEquals(2, d.training.size());
		byte[] z = deflate(small);
		List<DataStep> s = d.training.get(1).steps;
		// One step per compressed byte plus one: the first input and the last target are the
		// marker 256, and each target byte becomes the next step's input.
		assertEquals(z.length + 1, s.size());
		assertEquals(256, hot(s.get(0).input));
		assertEquals(256, hot(s.get(z.length).targetOutput));
		for(int i = 0; i < z.length; i++){
			assertEquals(z[i] & 255, hot(s.get(i).targetOutput));
			assertEquals(z[i] & 255, hot(s.get(i + 1).input));
		}
		train(d);

		// A model replaying deflate(text) must yield exactly text.
		assertArrayEquals(text, CompressedSet.generateOutput(replay(deflate(text)), 1, r));
		for(byte[] bad : new byte[][]{deflate(small), new byte[10001]})
			assertEquals("Invalid output length", assertThrows(Exception.class, () -> CompressedSet.generateOutput(replay(bad), 1, r)).getMessage());
	}

	TextGenerationUnbroken text(int sequences) throws Exception{
		Path p = dir.resolve("text.txt");
		Files.writeString(p, TEXT.repeat(3));
		// The file is 114 characters long, with sequences 10 to 30 steps long.
		return new TextGenerationUnbroken(p.toString(), sequences, 10, 30, r);
	}

	@Test
	public void textGenerationUnbroken() throws Exception{
		TextGenerationUnbroken d = text(4);
		String v = "";
		// Ascending code order matches the TreeSet vocabulary, so v.charAt(i) is the character at
		// one-hot index i.
		for(char ch = 0; ch < 128; ch++)
			if(TEXT.indexOf(ch) >= 0)
				v += ch;
		assertEquals(v.length(), d.inputDimension);
		assertEquals(v.length(), d.outputDimension);
		for(DataSequence s : d.training){
			String in = "", out = "";
			for(DataStep st : s.steps){
				in += v.charAt(hot(st.input));
				out += v.charAt(hot(st.targetOutput));
			}
			// Each target is the next character, so the targets repeat the inputs shifted by one,
			// and the first input followed by the targets is a stretch of the file.
			assertTrue(out.startsWith(in.substring(1)));
			assertTrue(TEXT.repeat(3).contains(in.charAt(0) + out));
		}
		train(d);
		String g = d.generateText(net, 40, true, 1, null);
		// argMax after resetState makes generation repeatable, and null rng works because argMax
		// never reads it.
		assertEquals(g, d.generateText(net, 40, true, 1, null));
		assertEquals(40, g.length());
		for(char ch : g.toCharArray())
			assertTrue(TEXT.indexOf(ch) >= 0);
	}

	@Test
	public void batchedSet() throws Exception{
		TextGenerationUnbroken t = text(5);
		BatchedSet d = new BatchedSet(t, 2);
		// Five sequences in batches of 2 give 2 batches, the fifth sequence falling in neither.
		assertEquals(2, d.getBatchCount());
		assertEquals(t.training.subList(0, 2), d.training);
		// Switching the batch swaps training to sequences 2 and 3.
		d.setAvtiveBatch(1);
		assertEquals(t.training.subList(2, 4), d.training);
		train(d);
	}

	@Test
	public void cifar() throws Exception{
		byte[] b = new byte[3 * 3073];
		r.nextBytes(b);
		int[] label = {3, 9, 0};
		String names = "";
		for(int n = 0; n < 10; n++)
			names += "name" + n + "\n";
		for(int n = 0; n < 3; n++)
			b[n * 3073] = (byte)label[n];
		Files.write(dir.resolve("data_batch_1.bin"), b);
		// The extra blank line checks that load skips empty names.
		Files.writeString(dir.resolve("batches.meta.txt"), names + "\n");
		CifarLoader l = new CifarLoader(dir.toFile());
		l.load(1, 3);
		CifarDataset d = new CifarDataset(l, 5);
		assertEquals(1, d.training.size());
		assertEquals(3, d.training.get(0).getSequenceLength());
		for(int n = 0; n < 3; n++){
			BufferedImage im = l.getImage(n);
			assertEquals(label[n], l.getCategory(n));
			for(int p = 0; p < 1024; p++){
				int o = n * 3073 + 1 + p;
				// Red, green and blue bytes sit 1024 apart within a record.
				assertEquals((b[o] & 255) << 16 | (b[o + 1024] & 255) << 8 | b[o + 2048] & 255, im.getRGB(p % 32, p / 32) & 0xffffff);
			}
			Tensor t = CifarLoader.asTensor(im);
			// p = 34 is column 2, row 1, so green at (2, 1) is record byte 1 + 1024 + 34.
			assertEquals((b[n * 3073 + 1025 + 34] & 255) / 255.0, t.getValueAt(2, 1, 1));
			BufferedImage back = CifarLoader.asImage(t);
			for(int p = 0; p < 1024; p++)
				assertEquals(im.getRGB(p % 32, p / 32), back.getRGB(p % 32, p / 32));
			TensorDataStep st = d.training.get(0).getDataStep(n);
			assertEquals(label[n], hot(st.targetOutput.getMatrixAt(0)));
			for(int z = 0; z < 3; z++)
				assertArrayEquals(t.getMatrixAt(z).w, st.input.getMatrixAt(z).w);
		}
		// Image 1 has label 9, which picks the tenth name.
		assertEquals("name9", l.getCategoryString(l.getCategory(1)));
	}
}
