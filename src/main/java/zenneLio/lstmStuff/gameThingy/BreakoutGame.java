/*
 * Runs a small Breakout game on an 84 by 84 pixel off-screen image that is scaled five times onto
 * the panel. startGame starts a thread whose run first resets all state through init. It then
 * calls update for movement and scoring and draw for rendering about every 33 ms, until the game
 * ends or the panel stops being displayable. Arrow and Escape keys set the left, right and paused
 * flags that update reads. setLeft, setRight, renderNextFrame and getCurrentFrame let other code
 * drive the same state directly once init has run.
 */
package zenneLio.lstmStuff.gameThingy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.JPanel;

public class BreakoutGame extends JPanel implements KeyListener, Runnable {

	private Rectangle paddle, bricks[], ball;
	private Color colors[] = new Color[] {new Color(205, 72, 72), new Color(202, 108, 58), new Color(182, 124, 48), new Color(165, 163, 56), new Color(82, 164, 74), new Color(73, 84, 164)};
	private int width = 84, height = 84;
	private BufferedImage image;
	private Graphics2D g2;
	private Graphics g = null;
	private boolean running = false;
	private int score = 0;
	private int scale = 5;
	private Thread t = null;
	private boolean right = false, left = false;
	private int paddleSpeed = 2, ballSpeed = 1;
	private int ballDirX = 1, ballDirY = 1;
	private int lives = 0;
	private boolean paused = false;
	private boolean gameOver = false;
	private Random random = new Random();
	
	public BreakoutGame() {
		super();
		this.setPreferredSize(new Dimension(width * scale, height * scale));
		// Six rows of 21 bricks, each 4 by 2 pixels, are stored row by row at index i * 21 + j; 21
		// * 4 = 84 fills the width, and the rows span y 4 to 15.
		bricks = new Rectangle[21 * 6];
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 21; j++) {
				bricks[i * 21 + j] = new Rectangle(j * 4, i * 2 + 4, 4, 2);
			}
		}
		// 15 by 3 paddle at x = 42 - 7 = 35, y = 84 - 5 = 79.
		paddle = new Rectangle(width / 2 - 7, height - 5, 15, 3);
		ball = new Rectangle(7, height - 10, 2, 2);
		setFocusable(true);
		requestFocus();
		this.setLayout(null);
		this.addKeyListener(this);
	}
	
	public void startGame() {
		t = new Thread(this);
		t.start();
	}
	
	public void init() {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		g2 = (Graphics2D) image.getGraphics();
		// getGraphics returns null until the panel is displayable, so this polls every 10 ms; draw
		// paints through g.
		while (g == null) {
			g = this.getGraphics();
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		score = 0;
		lives = 3;
		gameOver = false;
		paused = false;
		left = false;
		right = false;
		// Picks -1, 0 or 1, so the ball's horizontal start direction is random while it always
		// starts moving down.
		ballDirX = 1 - random.nextInt(3);
		ballDirY = 1;
		bricks = new Rectangle[21 * 6];
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 21; j++) {
				bricks[i * 21 + j] = new Rectangle(j * 4, i * 2 + 4, 4, 2);
			}
		}
		paddle = new Rectangle(width / 2 - 7, height - 5, 15, 3);
		ball = new Rectangle(width / 2, height - 10, 2, 2);
	}
	
	public void renderNextFrame() {
		// Performs one tick of the run loop. init must have run first, because draw uses g2 and g.
		if (!paused) update();
		draw();
	}
	
	public BufferedImage getCurrentFrame() {
		return image;
	}
	
	public void setRight(boolean r) {
		this.right = r;
	}
	
	public void setLeft(boolean l) {
		this.left = l;
	}
	
	public boolean getRight() {
		return right;
	}
	
	public boolean getLeft() {
		return left;
	}
	
	public int getScore() {
		return score;
	}
	
	public int getExtraLives() {
		return lives;
	}
	
	public boolean isGameOver() {
		return gameOver;
	}
	
	@Override
	public void run() {
		this.init();
		running = true;
		// 33,333,333 ns between ticks gives about 30 frames a second; the 2 ms sleep below keeps
		// the loop from spinning.
		long targetTime = 1000000000 / 30;
		long timer = System.nanoTime();
		long debugTimer = System.currentTimeMillis();
		int fps = 0;
		// The loop also ends once the frame holding this panel is disposed.
		while (running && isDisplayable()) {
			if ((System.nanoTime() - timer) >= targetTime) {
				timer = System.nanoTime();
				if (!paused) update();
				draw();
				fps++;
			}
			if (gameOver) running = false;
			if ((System.currentTimeMillis() - debugTimer) >= 1000) {
				debugTimer = System.currentTimeMillis();
				System.out.println("FPS: " + Integer.toString(fps));
				fps = 0;
			}
			try {
				Thread.sleep(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void draw() {
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, width, height);
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 21; j++) {
				if (bricks[i * 21 + j] != null) {
					g2.setColor(colors[i]);
					g2.fillRect(bricks[i * 21 + j].x, bricks[i * 21 + j].y, bricks[i * 21 + j].width, bricks[i * 21 + j].height);
				}
			}
		}
		g2.setColor(Color.ORANGE);
		g2.fillRect(paddle.x, paddle.y, paddle.width, paddle.height);
		g2.setColor(Color.WHITE);
		g2.fillRect(ball.x, ball.y, ball.width, ball.height);
		// The image is stretched to 420 by 420, shown as a grayscale copy while paused. Score and
		// lives are then drawn on top at panel scale, with lives at x = 420 - 7 = 413.
		g.drawImage(paused ? grayscale(image) : image, 0, 0, width * scale, height * scale, this);
		g.setColor(Color.WHITE);
		g.drawString(Integer.toString(score), 0, 10);
		g.drawString(Integer.toString(lives), width * scale - 7, 10);
	}
	
	/**
	 * Averages the three channels of every pixel and packs the result into red, green and blue.
	 * For example (205, 72, 72) gives 68.3 + 24 + 24 = 116, so 0x747474. Alpha is dropped.
	 */
	public static BufferedImage grayscale(BufferedImage in) {
		BufferedImage toReturn = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < in.getWidth(); i++) {
			for (int j = 0; j < in.getHeight(); j++) {
				int argb = in.getRGB(i, j);
				int r, g, b;
				r = ((argb >> 16) & 0xFF);
				g = ((argb >> 8) & 0xFF);
				b = ((argb >> 0) & 0xFF);
				int gray = (int) ((r / 3.0) + (g / 3.0) + (b / 3.0));
				int rgb = gray;
				rgb = (rgb << 8) + gray;
				rgb = (rgb << 8) + gray;
				toReturn.setRGB(i, j, rgb);
			}
		}
		return toReturn;
	}
	
	private void update() {
		// The paddle moves 2 pixels per tick and is clamped to x 0 to 69 (84 - 15).
		if (left) paddle.x -= paddleSpeed;
		if (right) paddle.x += paddleSpeed;
		if (paddle.x < 0) paddle.x = 0;
		if (paddle.x > width - paddle.width) paddle.x = width - paddle.width;
		// allIsNull is decided before the ball moves, so the game ends on the tick after the last
		// brick is removed.
		boolean allIsNull = true;
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 21; j++) {
				if (bricks[i * 21 + j] != null) {
					allIsNull = false;
					if (ball.intersects(bricks[i * 21 + j])) {
						// Probes the pixels just right, left, above and below the ball to pick
						// which axis to reverse. If no probe point lies in the brick, the
						// directions stay as they were, but the brick is still removed and scored.
						if (bricks[i * 21 + j].contains(ball.x + ball.width + 1, ball.y)) ballDirX = -1;
						else if (bricks[i * 21 + j].contains(ball.x - 1, ball.y)) ballDirX = 1;
						if (bricks[i * 21 + j].contains(ball.x, ball.y - 1)) ballDirY = 1;
						else if (bricks[i * 21 + j].contains(ball.x, ball.y + ball.height)) ballDirY = -1;
						bricks[i * 21 + j] = null;
						score++;
					}
				}
			}
		}
		if (allIsNull) gameOver = true;
		ball.x += ballDirX * ballSpeed;
		ball.y += ballDirY * ballSpeed;
		// Falling past the bottom costs 5 points and a life; lives start at 3, so the third miss
		// ends the game. The ball respawns at paddle.x + 8, y = 74, heading down.
		if (ball.y >= height) {
			score -= 5;
			lives--;
			if (lives == 0) gameOver = true;
			ball.x = paddle.x + 8;
			ball.y = height - 10;
			ballDirX = 1 - random.nextInt(3);
			ballDirY = 1;
		}
		// The y test needs the ball's bottom edge at y 77 or lower before overlap with the paddle
		// counts.
		if (ball.y + ball.height >= paddle.y - 2 && ball.intersects(paddle)) {
			ballDirY = -1;
			score++;
		}
		if (ball.x <= 0) {
			ballDirX = 1;
		}
		if (ball.x >= width - ball.width) {
			ballDirX = -1;
		}
		if (ball.y <= 0) {
			ballDirY = 1;
		}
		// A ball with ballDirX 0 moves 2 pixels per tick in y. The step is halved back to 1 once
		// the ball moves sideways again.
		if (ballDirX == 0 && (ballDirY == -1 || ballDirY == 1)) ballDirY *= 2;
		if (ballDirX != 0 && (ballDirY == -2 || ballDirY == 2)) ballDirY /= 2;
	}
	
	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_RIGHT) right = true;
		if (e.getKeyCode() == KeyEvent.VK_LEFT) left = true;
		// Escape toggles pause; while paused update is skipped, but draw still runs.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) paused = !paused;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_RIGHT) right = false;
		if (e.getKeyCode() == KeyEvent.VK_LEFT) left = false;
	}

}
