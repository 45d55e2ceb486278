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
		for(int i = 0; i < 9; i++) c.print("Hello, World!");
		Thread.sleep(500);
		assertTrue(c.isVisible());
		// The text color, light gray, only shows where the render thread has drawn a line.
		BufferedImage s = new Robot().createScreenCapture(new Rectangle(0, 0, 100, 120));
		int n = 0;
		for(int p : s.getRGB(0, 0, 100, 120, null, 0, 100)) if(p == Color.LIGHT_GRAY.getRGB()) n++;
		c.hideFrame();
		assertFalse(c.isVisible());
		assertTrue(n > 100, "" + n);
	}
}
