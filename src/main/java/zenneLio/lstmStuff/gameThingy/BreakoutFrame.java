/*
 * Wraps a BreakoutGame panel in a fixed-size window. create must run before startTheGame or
 * destroy, since both use the fields that create fills. Closing the window exits the JVM.
 */
package zenneLio.lstmStuff.gameThingy;

import javax.swing.JFrame;

public class BreakoutFrame {

	public JFrame frame;
	public BreakoutGame game;
	public BreakoutFrame() {
		
	}
	
	public void create() {
		frame = new JFrame("Breakout");
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		game = new BreakoutGame();
		frame.setContentPane(game);
		frame.pack();
		frame.setVisible(true);
	}
	
	public void destroy() {
		frame.setVisible(false);
		frame.dispose();
	}
	
	public void startTheGame() {
		game.startGame();
	}
	
	public static void main(String[] args) {
		BreakoutFrame f = new BreakoutFrame();
		f.create();
		f.startTheGame();
	}
}
