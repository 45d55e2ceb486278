package zenneLio.console.main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Text console window whose own thread redraws the line buffer into an offscreen image about every
 * millisecond.
 */
public class Console implements Runnable {
	
	private JFrame frame;
	private JPanel contentPane;
	private Font font = new Font("Courier", Font.PLAIN, 12);
	private Thread thread = null;
	private volatile boolean running = false;
	private BufferedImage image;
	private Graphics2D g;
	private Color backgroundColor = Color.BLACK;
	private Color textColor = Color.LIGHT_GRAY;
	private String[] text;
	private int cursorPos = 0;
	
	/**
	 * Values for fullscreenMode. NONE and any unknown value use the given width and height in a
	 * normal window.
	 */
	public static final int NONE = 0, AUTOMATIC = 1, CUSTOM = 2;
	
	public Console(boolean decorated, int width, int height, int closeOperation, String title, int locationX, int locationY, int fullscreenMode) {
		
		this.contentPane = new JPanel();
		this.frame = new JFrame(title);
		this.frame.setDefaultCloseOperation(closeOperation);
		this.frame.setResizable(false);
		this.frame.setUndecorated(!decorated);
		this.frame.setContentPane(this.contentPane);
		if (fullscreenMode == AUTOMATIC) {
			this.frame.setExtendedState(Frame.MAXIMIZED_BOTH);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			this.contentPane.setPreferredSize(screenSize);
			this.image = new BufferedImage((int)screenSize.getWidth(), (int)screenSize.getHeight(), BufferedImage.TYPE_INT_RGB);
		}
		else if (fullscreenMode == CUSTOM) {
			this.contentPane.setPreferredSize(new Dimension(width, height));
			this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			this.frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		}
		else {
			this.contentPane.setPreferredSize(new Dimension(width, height));
			this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		}
		this.g = (Graphics2D)this.image.getGraphics();
		this.g.setFont(this.font);
		this.frame.setLocation(locationX, locationY);
		this.frame.pack();
		// Line count is panel height divided by font ascent, minus one. For example, 600 px with
		// ascent 12 gives 49 lines.
		this.text = new String[(int)this.contentPane.getPreferredSize().getHeight()/this.g.getFontMetrics(this.font).getAscent()-1];
		this.cursorPos = 0;
		this.thread = new Thread(this);
	}
	
	/* Print some text */
	public void print(String s) {
		
		// split drops trailing empty strings, so trailing line breaks add no blank lines.
		if (s.contains("\n")) {
			/* Handle line breaks in the string */
			String[] strings = s.split("\n");
			for (String line: strings) { this.print(line); }
			return;
		}
		int textWidth = (int)this.font.getStringBounds(s, this.g.getFontRenderContext()).getWidth();
		// Too-wide text is cut at the widest prefix that fits, and the remainder is printed
		// recursively, wrapping again as needed.
		if (textWidth > this.contentPane.getPreferredSize().getWidth()) {
			/* Text is too long to display on one line */
			int partLength = this.findLongestPossiblePartOfString(s);
			String s1 = s.substring(0, partLength);
			this.print(s1);
			s1 = s.substring(partLength, s.length());
			if (!s1.isEmpty()) { this.print(s1); }
		}
		else { this.printText(s); }
	}
	
	private int findLongestPossiblePartOfString(String s) {
		
		boolean found = false;
		// Starting at length-1 puts at least one character into the remainder.
		int i = s.length() - 1;
		while (!found) {
			String s2 = s.substring(0, i);
			if ((int)this.font.getStringBounds(s2, this.g.getFontRenderContext()).getWidth() < this.contentPane.getPreferredSize().getWidth()) {
				found = true;
			}
			else { i--; }
		}
		return i;
	}
	
	private void printText(String s) {
		
		// Once the cursor is past the last slot, lines shift up and the new line fills the last
		// slot, while the cursor stays put.
		if (this.cursorPos >= this.text.length) {
			/* Scroll up once the cursor has reached the last line */
			for (int i = 1; i < this.text.length; i++) { this.text[i-1] = this.text[i]; }
			this.text[this.text.length - 1] = s;
		}
		else {
			this.text[this.cursorPos] = s;
			this.cursorPos++;
		}
	}
	
	/* Remove everything from screen */
	public void clear() {
		
		this.cursorPos = 0;
		this.text = new String[this.text.length];
	}
	
	public boolean isVisible() { return this.frame.isVisible(); }
	
	public void setCursorPos(int c) { this.cursorPos = c; }
	
	public int getCursorPos() { return this.cursorPos; }

	@Override
	public void run() {
		
		this.running = true;
		while (this.running) {
			/* Clear background */
			this.g.setColor(this.backgroundColor);
			this.g.fillRect(0, 0, this.image.getWidth(), this.image.getHeight());
			this.g.setColor(this.textColor);
			/* Print all the lines */
			for (int i = 0; i < this.text.length; i++) {
				if (this.text[i] != null) {
					// The baseline is offset by one ascent so the first line's glyphs fall inside
					// the image.
					this.g.drawString(this.text[i], 0, i*this.g.getFontMetrics(this.font).getAscent() + this.g.getFontMetrics(this.font).getAscent());
				}
			}
			/* Grab the panel graphics content and draw the image */
			Graphics panelGraphics = this.contentPane.getGraphics();
			// getGraphics returns null until the panel is displayable.
			if (panelGraphics != null) { panelGraphics.drawImage(this.image, 0, 0, this.contentPane); }
			/* Dispose the graphics */
			if (this.frame.isVisible()) { panelGraphics.dispose(); }
			try {
				Thread.sleep(1);
			}
			catch (Exception e) { e.printStackTrace(); }
			// Closing the window by other means also stops this loop.
			if (!this.frame.isVisible()) { this.hideFrame(); }
		}
	}
	
	public Color getBackgroundColor() { return this.backgroundColor; }
	
	public void setBackgroundColor(Color backgroundColor) { this.backgroundColor = backgroundColor; }
	
	public Color getTextColor() { return this.textColor; }
	
	public void setTextColor(Color textColor) { this.textColor = textColor; }
	
	public void showFrame() {
		
		// A Thread can only be started once, so showFrame works only once per Console. The frame
		// is shown first, since the render thread stops once it finds the frame hidden.
		this.frame.setVisible(true);
		this.thread.start();
	}
	
	public void hideFrame() {
		
		this.running = false;
		/* The render thread cannot wait for itself to finish */
		try { if (Thread.currentThread() != this.thread) { this.thread.join(); } }
		catch (Exception e) { e.printStackTrace(); }
		this.frame.setVisible(false);
	}
	
	public void addKeyListener(KeyListener kl) {
		
		this.frame.addKeyListener(kl);
	}
}
