/*
 * Drives BreakoutGame one frame at a time with no timer. Key events go in through dispatchEvent,
 * renderNextFrame advances one step, and the 84x84 image from getCurrentFrame is read back to find
 * the paddle or compare frames. Private fields are reached by reflection to place the ball and
 * remove bricks directly.
 */
package zenneLio.lstmStuff.gameThingy;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class BreakoutFrameTest{
	/**
	 * Scans row 80 from the left for the first orange pixel. If the row has none, getRGB throws
	 * once x passes the image width.
	 */
	static int paddleX(BreakoutGame g){
		int x = 0;
		while(g.getCurrentFrame().getRGB(x, 80) != Color.ORANGE.getRGB()) x++;
		return x;
	}

	static int[] frame(BreakoutGame g){
		// Reads the whole frame as packed ARGB, 84 values per row.
		return g.getCurrentFrame().getRGB(0, 0, 84, 84, null, 0, 84);
	}

	static void key(BreakoutGame g, int id, int code){
		g.dispatchEvent(new KeyEvent(g, id, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	static Field field(String name) throws Exception{
		Field f = BreakoutGame.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void keysMoveAndPauseAndTheThirdMissEndsTheGame() throws Exception{
		BreakoutFrame f = new BreakoutFrame();
		f.create();
		BreakoutGame g = f.game;
		try{
			g.init();
			key(g, KeyEvent.KEY_PRESSED, KeyEvent.VK_RIGHT);
			g.renderNextFrame();
			// One frame with right held moves the paddle to x 37.
			assertEquals(37, paddleX(g));
			key(g, KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE);
			int[] paused = frame(g);
			// While paused, a render must leave the frame unchanged.
			g.renderNextFrame();
			assertArrayEquals(paused, frame(g));
			key(g, KeyEvent.KEY_PRESSED, KeyEvent.VK_ESCAPE);
			key(g, KeyEvent.KEY_RELEASED, KeyEvent.VK_RIGHT);
			// The second escape resumes the game. Right was released before this render, so the
			// paddle stays at 37 while the rest of the frame moves on.
			g.renderNextFrame();
			assertEquals(37, paddleX(g));
			assertFalse(Arrays.equals(paused, frame(g)));
			// No keys from here on: the paddle stays put until the ball has been missed three times.
			for(int i = 0; i < 100000 && !g.isGameOver(); i++) g.renderNextFrame();
			assertTrue(g.isGameOver());
			assertEquals(0, g.getExtraLives());
			// A ball falling down and right onto the bottom row of bricks, all others gone, bounces back up.
			g.init();
			// Indices 0 to 104 are cleared and the rest of the array is kept.
			Arrays.fill((Rectangle[]) field("bricks").get(g), 0, 105, null);
			Rectangle ball = (Rectangle) field("ball").get(g);
			ball.setLocation(41, 10);
			for(String d : new String[]{"ballDirX", "ballDirY"}) field(d).setInt(g, 1);
			for(int i = 0; i < 8; i++) g.renderNextFrame();
			assertEquals(1, g.getScore());
			// One brick hit gives score 1, and y below 13 means the ball, placed at 10, has turned
			// back up.
			assertTrue(ball.y < 13, "" + ball.y);
		}finally{
			f.destroy();
		}
	}
}
