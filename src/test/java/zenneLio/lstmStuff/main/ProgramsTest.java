/*
 * Runs several main programs against inputs the tests prepare themselves. These are a binary batch
 * of random CIFAR-style records, a folder of random PNGs for ConvBackpropTest, the GPU timing
 * program, and a gold price logger. The logger is pointed through the gold.url property at a local
 * HTTP server. Every System stream or property that a test replaces is restored in finally.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import autodiff.Graph;
import datasets.CifarDataset;
import matrix.Tensor;
import model.*;
import nonlinearity.*;
import trainer.*;
import util.*;

public class ProgramsTest{
	// ConvTest's network
	static ConvNet cifarNet(Random r) throws Exception{
		// The shapes chain from 32 to 16 (stride 2, filter 2), then 12 (filter 5), 6 (pool) and 1
		// (filter 6). The 1x1x20 result flattens into the 20 inputs of the last layer.
		ConvNet n = new ConvNet();
		n.addLayer(new ConvLayer(2, 32, 32, 3, 2, 2, 16, 0.08, r, true, 8));
		n.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		n.addLayer(new ConvLayer(1, 16, 16, 16, 5, 5, 20, 0.08, r, true, 8));
		n.addLayer(new ConvNonlinLayer(new ReLuUnit()));
		n.addLayer(new PoolLayer(2, 12, 12, 20, 2, 2));
		n.addLayer(new ConvLayer(1, 6, 6, 20, 6, 6, 20, 0.08, r, true, 8));
		n.addLayer(new ConvFlatten(1, 1, 20));
		n.setFullyConnected(new NeuralNetwork(List.of(new FeedForwardLayer(20, 10, new LinearUnit(), 0.08, r))));
		return n;
	}

	@Test
	public void cifarTrainingSavesANetThatEvaluatesTheSame(@TempDir File d) throws Exception{
		Random r = new Random();
		File c = new File(d, "cifar");
		c.mkdir();
		// Each 3073-byte record holds one label byte followed by 32 * 32 * 3 = 3072 pixel bytes.
		byte[] b = new byte[3073 * 20];
		r.nextBytes(b);
		// Labels cycle from 0 to 9, one for each of the ten names in batches.meta.txt.
		for(int i = 0; i < 20; i++) b[i * 3073] = (byte)(i % 10);
		Files.write(new File(c, "data_batch_1.bin").toPath(), b);
		Files.writeString(new File(c, "batches.meta.txt").toPath(), "a\nb\nc\nd\ne\nf\ng\nh\ni\nj\n");
		CifarLoader loader = new CifarLoader(c);
		loader.load(1, 20);
		// Both nets draw from the same unseeded r, so their weights differ until loaded matches
		// net only through the saved file.
		ConvNet net = cifarNet(r), loaded = cifarNet(r);
		String ser = new File(d, "cifar_test.ser").getPath();
		// Two training records per step and random pixels are only expected to give a finite loss,
		// not a lower one.
		double loss = new NewTrainer(new RMSProp(0.999, 5, 0.00000001)).trainConvNet(net, 0.004, 1, new CifarDataset(loader, 8), 2, ser, false, true, r, null);
		assertTrue(Double.isFinite(loss));
		FileIO.loadNeuralNetwork(ser, loaded);
		for(int i = 0; i < 20; i++){
			Tensor in = CifarLoader.asTensor(loader.getImage(i));
			assertArrayEquals(net.forward(in, new Graph(false)).getMatrixAt(0).w, loaded.forward(in, new Graph(false)).getMatrixAt(0).w);
			// Image 13, for example, has label 3, which maps to the fourth meta line, "d".
			assertEquals("abcdefghij".charAt(i % 10) + "", loader.getCategoryString(loader.getCategory(i)));
		}
	}

	@Test
	public void convBackpropWritesItsOutputImage() throws Exception{
		// The folder is relative to the working directory. Old outputs are deleted first so the
		// checks below only see this run's files.
		File d = new File("conv test"), out = new File(d, "convbackpropoutput.png"), ser = new File(d, "aaaaaaaaaaaaaa.ser");
		d.mkdirs();
		ser.delete();
		out.delete();
		Random r = new Random();
		for(String n : "bookshelf cobblestone diamond_block diamond_ore planks_oak convbackpropwantedoutput convbackpropwantedoutput2 convbackpropwantedoutput3 convbackpropwantedoutput4 convbackpropwantedoutput5".split(" ")){
			// Names starting with "conv" become 6x6 images, and all others 16x16.
			int s = n.startsWith("conv") ? 6 : 16;
			BufferedImage i = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
			for(int p = 0; p < s * s; p++) i.setRGB(p % s, p / s, r.nextInt());
			ImageIO.write(i, "png", new File(d, n + ".png"));
		}
		ConvBackpropTest.main(new String[0]);
		BufferedImage o = ImageIO.read(out);
		assertEquals(6, o.getWidth());
		assertEquals(6, o.getHeight());
		assertTrue(ser.exists());
	}

	@Test
	public void gpuTesterPrintsBothTimes() throws Exception{
		PrintStream o = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try{
			GPUTester.main(new String[0]);
		}finally{
			System.setOut(o);
		}
		// [\d.E-]+ also accepts times printed in scientific notation.
		assertTrue(log.toString().matches("(?s).*Total GPU Time = [\\d.E-]+ seconds\n.*Total CPU Time = [\\d.E-]+ seconds\n.*"), log.toString());
	}

	// GoldValueTest sleeps out the rest of its minute before it looks at stdin again, so this takes about 60 s.
	@Test
	public void goldLoggerPrintsCoresAndAppendsThePrice() throws Exception{
		// The page is read relative to the working directory and served for every path with status
		// 200.
		byte[] page = Files.readAllBytes(Path.of("../../stubs/gold/index.html"));
		// Port 0 lets the system pick a free port, which is read back to build gold.url.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			x.sendResponseHeaders(200, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		s.start();
		// Deleting gold.txt first means the file can only hold this run's line.
		new File("gold.txt").delete();
		InputStream in = System.in;
		PrintStream o = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setProperty("gold.url", "http://127.0.0.1:" + s.getAddress().getPort() + "/");
		// Nothing typed before the first reading, "s" after it.
		System.setIn(new InputStream(){
			int n;
			public int available(){
				return n++;
			}
			public int read(){
				return 's';
			}
		});
		System.setOut(new PrintStream(log, true));
		try{
			GoldValueTest.main(new String[0]);
		}finally{
			System.setIn(in);
			System.setOut(o);
			System.clearProperty("gold.url");
			s.stop(0);
		}
		// The price in the output comes from the served page.
		assertTrue(log.toString().matches("NumberOfCores=\\d+\\s+NumberOfLogicalProcessors=\\d+\\s+The current price of gold per ounce in USD is \\$2345.6\\.\\s*"), log.toString());
		assertTrue(Files.readString(Path.of("gold.txt")).matches("\\d+:\\d+/\\d+_\\d+_\\d{4}: US\\$2345.6\n"));
	}
}
