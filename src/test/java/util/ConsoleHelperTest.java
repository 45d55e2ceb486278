/*
 * Opens the console window, prints ten lines, and captures the top-left 200x120 pixels of the
 * screen. It checks that text was drawn and that the first line's drawn width matches the font's
 * measured width.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import zenneLio.console.main.Console;

public class ConsoleHelperTest{
	@Test
	public void consoleDrawsItsLines() throws Exception{
		Console c = ConsoleHelper.createGudConsole2();
		c.showFrame();
		c.print("MMMMMMMMMM");
		for(int i = 0; i < 9; i++) c.print("Hello, World!");
		Thread.sleep(500);
		assertTrue(c.isVisible());
		// The text color, light gray, only shows where the render thread has drawn a line.
		BufferedImage s = new Robot().createScreenCapture(new Rectangle(0, 0, 200, 120));
		int n = 0, right = 0;
		// Pixel index i maps to x = i % 200 and y = i / 200. The first 2400 indices are the top 12
		// rows, and right tracks the rightmost light gray column among them.
		for(int i = 0; i < 200 * 120; i++) if(s.getRGB(i % 200, i / 200) == Color.LIGHT_GRAY.getRGB()){
			n++;
			if(i < 200 * 12) right = Math.max(right, i % 200);
		}
		c.hideFrame();
		assertFalse(c.isVisible());
		assertTrue(n > 100, "" + n);
		// The first line is drawn in the console's font, the one it measures lines with.
		Font f = new Font("Courier", Font.PLAIN, 12);
		// right + 1 turns the last column index into a width, compared with a tolerance of 2
		// pixels.
		assertEquals(f.getStringBounds("MMMMMMMMMM", s.createGraphics().getFontRenderContext()).getWidth(), right + 1, 2);
	}
}
