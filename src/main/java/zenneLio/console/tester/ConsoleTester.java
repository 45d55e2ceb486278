/*
 * Opens a Console window, prints nine short lines into it, keeps it up for two seconds, then hides
 * it and exits the JVM.
 */
package zenneLio.console.tester;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.WindowConstants;

import zenneLio.console.main.Console;

public class ConsoleTester
{
	public static void main(String[] args)
	{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		Rectangle d;
		// With two or more screens d holds the second device's bounds, otherwise a 0 by 0
		// rectangle, so the x argument below is minus that screen's width or 0.
		if (gs.length > 1) d = gs[1].getDefaultConfiguration().getBounds(); else d = new Rectangle(0, 0);
		Console console = new Console(false, 200, 200, WindowConstants.DISPOSE_ON_CLOSE, "Console", -(int)d.getWidth(), 0, Console.NONE);
		console.showFrame();
		console.print("Hello, World!");
		console.print("2");
		console.print("aaaaaaaaaaaaaaaaaa");
		console.print("aaaaaaaaaaaaaaaaaa");
		console.print("aaaaaaaaaaaaaaaaaa");
		console.print("aaaaaaaaaaaaaaaaaa");
		console.print("aaaaaaaaaaaaaaaaaa");
		console.print("aaaaaaaaaaaaaaaaaa");
		console.print("aaaaaaaaaaaaaaaaaa");
		sleep(2000);
		console.hideFrame();
		System.gc();
		System.exit(0);
		
	}
	/**
	 * Blocks the calling thread for toSleep milliseconds; an interruption is printed rather than
	 * rethrown.
	 */
	public static void sleep(long toSleep) {
		try {
			Thread.sleep(toSleep);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
