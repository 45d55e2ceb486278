/*
 * Launches a game through a wrapper on the shortcut th.lnk, waits until it reports a score and
 * saves one screenshot. It then mirrors the screen in grayscale into a 640x480 window at about 30
 * frames a second. Once a second it prints score, point, frames drawn in that second and extra
 * lives read from the screen. The loop ends when the wrapper leaves the stage or the window is
 * closed, after which the wrapper is stopped.
 */
package zenneLio.lstmStuff.main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import zenneLio.lstmStuff.gameThingy.TouhouWrapper;

public class GameWrapperTester {
	
	public static void main(String[] args){
		try{
			String gamePath = "th.lnk";
			TouhouWrapper wrapper = new TouhouWrapper(new File(gamePath));
			wrapper.start();
			
			final JFrame dialog = new JFrame("Test");
			dialog.setResizable(false);
			dialog.setContentPane(new JPanel());
    		dialog.getContentPane().setPreferredSize(new Dimension(640, 480));
    		dialog.getContentPane().setLayout(null);
    		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    		dialog.setLocation(660, 0);
    		dialog.pack();
    		dialog.setVisible(true);
			
    		// Polls every 100 ms until getScore returns something other than -1, before any screen
    		// is read.
    		while(wrapper.getScore() == -1){
				Thread.sleep(100);
			}
    		
    		ImageIO.write(wrapper.getGameScreen(), "png", new File("aaAaAaaAAaaA.png"));
    		
    		// Drawing goes straight to the panel's Graphics rather than through paint, so a
    		// repaint of the window doesn't redraw the last frame.
    		Graphics g = dialog.getContentPane().getGraphics();
    		g.setColor(Color.BLUE);
    		g.setFont(new Font("Arial", Font.PLAIN, 12));
    		
    		long startTime = System.currentTimeMillis();
    		long targetTime = 33;
    		startTime = System.currentTimeMillis();
    		long debugTime = System.currentTimeMillis();
    		int i = 0;
    		
    		// With DISPOSE_ON_CLOSE, closing the window makes isVisible false, which ends the
    		// loop.
    		while(wrapper.isInStage() && dialog.isVisible()){
    			// A frame is drawn only once 33 ms have passed since the last one, which caps the
    			// rate at about 1000/33 ≈ 30 frames per second. Between frames the loop spins
    			// without sleeping.
    			if(System.currentTimeMillis() - startTime >= targetTime){
    				startTime = System.currentTimeMillis();
    				BufferedImage img = wrapper.getGameScreen();
    				img = grayscale(img);
    				
    				g.drawImage(img, 0, 0, dialog.getContentPane());
    				i++;
    				// i counts frames drawn since the last report, so printing it each second
    				// gives the frame rate; it is then reset.
    				if(System.currentTimeMillis() - debugTime >= 1000){
    					debugTime = System.currentTimeMillis();
    					System.out.println("Score: " + Integer.toString(wrapper.getScore()));
    					System.out.println("Point: " + Integer.toString(wrapper.getPoint()));
    					System.out.println("FPS: " + Integer.toString(i));
    					System.out.println("Extra lives: " + Integer.toString(wrapper.getExtraLivesFromGameScreen(wrapper.getGameScreen())));
    					i = 0;
    					System.out.println();
    				}
    			}
    		}
    		dialog.setVisible(false);
    		g.dispose();
			wrapper.stop();
			System.exit(0);
		}
		catch(Exception e){
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Averages the red, green and blue channels and writes the result to all three, dropping
	 * alpha. For r=90, g=120, b=30 the gray is 30+40+10 = 80, packed as 0x505050.
	 */
	public static BufferedImage grayscale(BufferedImage in) throws Exception{
		BufferedImage toReturn = new BufferedImage(in.getWidth(),
				in.getHeight(), BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < in.getWidth(); x++){
			for(int y = 0; y < in.getHeight(); y++){
				int argb = in.getRGB(x, y);
				
				int r = (argb >> 16) & 0xFF;
			    int g = (argb >>  8) & 0xFF;
			    int b = (argb >>  0) & 0xFF;
			    
			    // The cast truncates, so a sum such as 84.99 becomes 84.
			    int gray = (int)((r / 3.0) + (g / 3.0) + (b / 3.0));
			    
			    int rgb = (gray);
			    rgb = (rgb << 8) + gray;
			    rgb = (rgb << 8) + gray;
			    
			    toReturn.setRGB(x, y, rgb);
			}
		}
		
		return toReturn;
	}
}
