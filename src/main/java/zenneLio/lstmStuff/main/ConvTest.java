/*
 * Trains a small convolutional classifier on CIFAR images or, with "true" as the first argument,
 * scores a saved network and shows one prediction. It loads 4000 images through CifarLoader and
 * wraps them in a CifarDataset. It then stacks three convolution stages, a pooling layer and a
 * flatten step in front of a single linear layer with 10 outputs. Progress and errors go to a
 * Console window, and every path ends in System.exit. Training runs 25 rounds through NewTrainer,
 * passing cifar_test.ser as the save path.
 */
package zenneLio.lstmStuff.main;

import autodiff.Graph;

import datasets.CifarDataset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import matrix.Matrix;
import matrix.Tensor;

import model.ConvFlatten;
import model.ConvLayer;
import model.ConvNet;
import model.ConvNonlinLayer;
import model.FeedForwardLayer;
import model.Model;
import model.NeuralNetwork;
import model.PoolLayer;

import nonlinearity.LinearUnit;
import nonlinearity.ReLuUnit;

import zenneLio.console.main.Console;

import trainer.Adam;
import trainer.NewTrainer;
import trainer.RMSProp;

import util.CifarLoader;
import util.ConsoleHelper;
import util.FileIO;

public class ConvTest{
	public static void main(String[] args){
		try {
			// A failed look-and-feel change is only printed, and Swing keeps its default.
			UIManager.setLookAndFeel(
					UIManager.getSystemLookAndFeelClassName());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// RMSProp is the default optimizer, and a first argument of "Adam" swaps it. The same
		// argument also chooses test mode, so Adam and test mode can't be picked together.
		NewTrainer trainer = new NewTrainer(new RMSProp(0.999, 5, 0.00000001));
		if(args.length > 0 && args[0].equalsIgnoreCase("Adam")){
			trainer = new NewTrainer(new Adam(0.9, 0.999, 0.0001));
		}
		
		Console c = null;
		try{
			Random random = new Random();
			
			c = new Console(true, 960, 480, WindowConstants.DO_NOTHING_ON_CLOSE, "Console", 138, 130, Console.NONE);
			c.showFrame();
			
			c.print("Loading images...");
			
			CifarLoader loader = new CifarLoader(new File("cifar/"));
			loader.load(1, 4000);
			
			c.print("Complete!");
			
			c.print("Preparing dataset...");
			
			CifarDataset dataset = new CifarDataset(loader, 1000);
			// The loader is kept only for test mode, which reads raw images and labels from it.
			// Otherwise the reference is dropped before a GC hint.
			if(!(args.length > 0 && args[0].equalsIgnoreCase("true"))){
				loader = null;
				System.gc();
			}
			
			c.print("Complete!");
			
			
			c.print("Preparing Convolutional Neural Network...");
			
			
			
			ConvNet convNet = new ConvNet();
			
			// The sizes chain together. A 32x32x3 image with a 2x2 filter at stride 2 gives
			// (32-2)/2+1 = 16, so 16x16x16. 5x5 filters give 16-5+1 = 12, so 12x12x20. 2x2 pooling
			// takes that to 6x6x20. A 6x6 filter leaves 1x1x20, which ConvFlatten turns into the
			// 20 inputs of fl1. Changing one layer means updating the declared input sizes of the
			// layers after it.
			convNet.addLayer(new ConvLayer(2, 32, 32, 3,
					2, 2, 16, 0.08, random, true, 8));
			convNet.addLayer(new ConvNonlinLayer(new ReLuUnit()));
			
			convNet.addLayer(new ConvLayer(1, 16, 16, 16,
					5, 5, 20, 0.08, random, true, 8));
			convNet.addLayer(new ConvNonlinLayer(new ReLuUnit()));
			convNet.addLayer(new PoolLayer(2, 12, 12, 20,
					2, 2));
			
			convNet.addLayer(new ConvLayer(1, 6, 6, 20 , 6, 6, 20, 0.08, random, true, 8));
			convNet.addLayer(new ConvFlatten(1, 1, 20));
			
			// The unit is linear, so the 10 class scores stay raw; the argmax below doesn't need
			// them normalised.
			FeedForwardLayer fl1 = new FeedForwardLayer(20,
					10, new LinearUnit(), 0.08, random);
			
			List<Model> a = new ArrayList<Model>();
			a.add(fl1);
			
			convNet.setFullyConnected(new NeuralNetwork(a));
			
			c.print("Complete!");
			
			if(args.length > 0 && args[0].equalsIgnoreCase("true")){
				c.print("Generating test output...");
				
				c.print("Loading Network from saved state...");
				// The saved state is loaded into the network built above, so its layout must match
				// the one that was saved.
				FileIO.loadNeuralNetwork("cifar_test.ser", convNet);
				c.print("Complete!");
				
				c.print("Passing through many images...");
				
				int right = 0;
				
				// Each image is classified by the index of its largest output and compared with
				// the loader's label.
				for(int i = 0; i < 4000; i++){
					Tensor in = CifarLoader.asTensor(loader.getImage(i));
					
					Matrix out = convNet.forward(in,
							new Graph(false)).getMatrixAt(0);
					
					int largestIndx = 0;
					// Starting at negative infinity lets any finite score win. On ties the first
					// index stays, and if every score is NaN, index 0 is reported.
					double largestVal = Double.NEGATIVE_INFINITY;
					for(int j = 0; j < out.w.length; j++){
						if(out.w[j] > largestVal){
							largestVal = out.w[j];
							largestIndx = j;
						}
					}
					if(largestIndx == loader.getCategory(i)){
						right++;
					}
				}
				
				// For example, 1000 correct gives 1000/4000.0*100 = 25.0%.
				c.print("Done. Model accuracy is "+Double.toString(right / 4000.0 * 100) + "%");
				
				System.out.println(Double.toString(right / 4000.0 * 100));
				
				c.print("Passing through sample image...");
				
				// The index is drawn below the training set's size and then used to look up the
				// loader's image and label.
				int indx = random.nextInt(dataset.training.size());
				
				Tensor in = CifarLoader.asTensor(loader.getImage(indx));
				
				Matrix out = convNet.forward(in,
						new Graph(false)).getMatrixAt(0);
				
				c.print("Done. Displaying result...");
				
				int largestIndx = 0;
				double largestVal = Double.NEGATIVE_INFINITY;
				for(int i = 0; i < out.w.length; i++){
					if(out.w[i] > largestVal){
						largestVal = out.w[i];
						largestIndx = i;
					}
				}
				
				String str = loader.getCategoryString(largestIndx);
				str = str + " ("+Integer.toString(largestIndx)+")" +
						", should be "+loader.getCategoryString(loader.getCategory(indx))
						+ " ("+Integer.toString(loader.getCategory(indx))+")";
				
				// The dialog is modal with DO_NOTHING_ON_CLOSE, so setVisible(true) below blocks
				// until the Close button hides it; the window's own close control does nothing.
				final JDialog dialog = new JDialog((Frame) null, "Result");
				dialog.setResizable(false);
				dialog.setContentPane(new JPanel());
				dialog.getContentPane().setPreferredSize(new Dimension(225, 150));
				dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				
				dialog.getContentPane().add(new JLabel(new ImageIcon(loader.getImage(indx))));
				dialog.getContentPane().add(new JLabel(str));
				
				JButton close = new JButton("Close");
				close.addActionListener(new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						dialog.setVisible(false);
					}
				});
				
				dialog.getContentPane().add(close);
				
				dialog.setModal(true);
				
				dialog.pack();
				dialog.setVisible(true);
				
				c.print("Program done. Exiting.");
	    		
	    		ConsoleHelper.pause(2000);
	    		c.hideFrame();
	    		System.exit(0);
			}
			
			c.print("Starting training...");
			
			int iterations = 25;
			double learningRate = 0.004;
			for(int i = 0; i < iterations; i++){
				c.print("Progress info: Iteration " + Integer.toString(i+1) + "/" +
						Integer.toString(iterations));
				try{
					// cifar_test.ser is passed as the save path together with whether that file
					// already exists.
					trainer.trainConvNet(convNet, learningRate, 2,
							dataset, 2, "cifar_test.ser", new File("cifar_test.ser").exists(),
							true, random, c);
				}
				catch(Exception e){
					// Any training exception is printed to stderr and, as a full stack trace, to
					// the console before the process exits with status 1.
					e.printStackTrace();
					c.print("Error during training: ");
					String errorMessage = "";
					StringWriter w2 = new StringWriter();
					PrintWriter w = new PrintWriter(w2);
					e.printStackTrace(w);
					errorMessage = w2.getBuffer().toString();
					c.print(errorMessage);
					
					c.print("Presuming learning rate is too high. " +
							"Automatically decreasing learning rate to "
							+ Double.toString(learningRate / 10));
					
					learningRate /= 10;
					
					System.exit(1);
				}
			}
			
			c.print("Complete!");
    		
    		c.print("Program done. Exiting.");
    		
    		ConsoleHelper.pause(5000);
    		c.hideFrame();
    		System.exit(0);
		}
		catch(Exception e){
			// Handles setup and test-mode failures: the console is cleared and the trace shown in
			// red for five seconds. If the console was never created, only stderr gets it.
			System.err.println("Error: ");
			e.printStackTrace();
			if(c != null){
				c.clear();
				c.setTextColor(Color.RED);
				c.print("Error: ");
				String errorMessage = "";
				StringWriter w2 = new StringWriter();
				PrintWriter w = new PrintWriter(w2);
				e.printStackTrace(w);
				errorMessage = w2.getBuffer().toString();
				c.print(errorMessage);
				ConsoleHelper.pause(5000);
				c.hideFrame();
			}
			
			System.exit(1);
		}
	}
}
