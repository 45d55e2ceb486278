/*
 * Builds a Console window and offers a sleep helper. With more than one screen, the window takes
 * the second screen's full width and height, with x set to minus that width and y at that screen's
 * top. Otherwise it gets zero size and position with Console.AUTOMATIC.
 */
package util;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.WindowConstants;

import zenneLio.console.main.Console;

public class ConsoleHelper
{
	public static Console createGudConsole(boolean decorated)
	{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		Console console;
		if(gs.length > 1)
		{
			// Place the console on the second screen
			Rectangle d = gs[1].getDefaultConfiguration().getBounds();
			console = new Console(decorated, (int)d.getWidth(), (int)d.getHeight(), WindowConstants.DISPOSE_ON_CLOSE, "Console", -(int)d.getWidth(), (int)d.getY(), Console.CUSTOM);
		}
		else
		{
			console = new Console(decorated, 0, 0, WindowConstants.DISPOSE_ON_CLOSE, "Console", 0, 0, Console.AUTOMATIC);
		}
		return console;	
	}
	
	public static Console createGudConsole2()
	{
		return new Console(false, 0, 0, WindowConstants.DISPOSE_ON_CLOSE, "Console", 0, 0, Console.AUTOMATIC);
	}
	
	
	public static void pause(long time)
	{
		try
		{
			// Any exception here, such as an interrupt, prints its trace and ends the whole
			// process with status 1.
			Thread.sleep(time);
		}
		catch(Exception e)
		{
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}
}
