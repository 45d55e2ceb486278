/*
 * Launches a game executable, finds its window by title, and reads score and point values out of
 * its process memory. It also takes screen captures of fixed regions. start must run first,
 * because it sets the process handle, pid and Robot that every reader uses; stop closes the
 * handle. Memory values are read as short text, checked to be all digits and parsed. getScore also
 * merges two copies of the score and never lets the result fall.
 */
package zenneLio.lstmStuff.gameThingy;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

public class TouhouWrapper {

	// Width and height in pixels
	public static Rectangle gameWindow = new Rectangle(3, 26, 640, 480);
	public static Rectangle innerGameWindow = new Rectangle(35, 42, 384, 448);
	private File executable;
	private Robot robot; // for screenshotting the program
	private IntByReference pid; // The process ID
	private WinNT.HANDLE process; // The process to read memory from
	private Memory pointBuffer = new Memory(4); // A Memory buffer of 4 bytes to read data into
	private Memory scoreBuffer = new Memory(8); // A Memory buffer of 8 bytes to read data into
	public static int PROCESS_VM_READ = 16;
	public static Pointer SCORE_ADDR_1 = new Pointer(0x134E2D4L);
	public static Pointer SCORE_ADDR_2 = new Pointer(0x134E334L);
	public static Pointer POINT_ADDR = new Pointer(0x69D4B6L);
	
	static Kernel32 kernel32 = (Kernel32) Native.loadLibrary("kernel32", Kernel32.class);
	static User32 user32 = (User32) Native.loadLibrary("user32",User32.class);
	public TouhouWrapper(File gameExecutable) {
		executable = gameExecutable;
	}
	
	public void start() throws Exception {
		Desktop.getDesktop().open(executable);
		// The fixed 6 s wait gives the window time to appear before FindWindow looks it up by its
		// exact title.
		Thread.sleep(6000);
		pid = new IntByReference(0);
		WinDef.HWND window = User32.INSTANCE.FindWindow(null, "Touhou Youyoumu - Perfect Cherry Blossom v1.00b");
		user32.GetWindowThreadProcessId(window, pid);
		process = kernel32.OpenProcess(PROCESS_VM_READ, true, pid.getValue());
		// The capture rectangles in this class are absolute screen coordinates, so they depend on
		// the window sitting at 0,0 with this size.
		user32.MoveWindow(window, 0, 0, 646, 509, true);
		robot = new Robot();
		System.out.println("[DEBUG] Process ID of game is " + Integer.toString(pid.getValue()));
	}
	
	public void stop() throws Exception {
		kernel32.CloseHandle(process);
	}
	
	/**
	 * Samples eight pixels on row 105, at x = 504, 520, up to 616, and counts those whose red
	 * channel exceeds 125. The coordinates are relative to the image passed in, such as one from
	 * getGameScreen.
	 */
	public int getExtraLivesFromGameScreen(BufferedImage screen) {
		int lives = 0;
		for (int i = 0; i < 8; i++) {
			int pixel = screen.getRGB(504 + 16 * i, 105);
			int red = (pixel >> 16) & 0xFF;
			if (red > 125) lives++;
		}
		return lives;
	}
	
	private int lastScore = 0;
	public int getScore() throws Exception {
		// The score is read from two locations, 0x60 bytes apart
		kernel32.ReadProcessMemory(process, SCORE_ADDR_1, scoreBuffer, 8, pid);
		// Each copy is up to 8 bytes of text, trimmed and cut to 8 characters, so it is at most
		// 99,999,999, which fits an int.
		String score1 = Native.toString(scoreBuffer.getByteArray(0, 8)).trim();
		score1 = score1.substring(0, Math.min(8, score1.length()));
		kernel32.ReadProcessMemory(process, SCORE_ADDR_2, scoreBuffer, 8, pid);
		String score2 = Native.toString(scoreBuffer.getByteArray(0, 8)).trim();
		score2 = score2.substring(0, Math.min(8, score2.length()));
		int score = 0;
		// If both copies are unreadable the score is -1, which the clamp below turns into
		// lastScore. Since lastScore starts at 0 and only rises, the result is never negative.
		if (!isValidNumberString(score1) && !isValidNumberString(score2)) score = -1;
		else if (!isValidNumberString(score1)) score = Integer.parseInt(score2);
		else if (!isValidNumberString(score2)) score = Integer.parseInt(score1);
		else {
			int s1 = Integer.parseInt(score1);
			int s2 = Integer.parseInt(score2);
			score = Math.max(s1, s2);
		}
		if (score < lastScore) score = lastScore;
		lastScore = score;
		return score;
	}
	
	public int getPoint() throws Exception {
		kernel32.ReadProcessMemory(process, POINT_ADDR, pointBuffer, 4, pid);
		String s = Native.toString(pointBuffer.getByteArray(0, 4)).trim();
		// Only the text before the first '/' is parsed; an empty read splits to a single empty
		// string and so returns -1.
		String[] s2 = s.split("/");
		if (!isValidNumberString(s2[0])) return -1;
		return Integer.parseInt(s2[0]);
	}
	public boolean isInStage() {
		kernel32.ReadProcessMemory(process, SCORE_ADDR_1, scoreBuffer, 8, pid);
		String info = Native.toString(scoreBuffer.getByteArray(0, 8)).trim();
		info = info.substring(0, Math.min(8, info.length()));
		// Returns false only when the first score location holds the text "Stage Cl" instead of
		// digits.
		return !(info.equals("Stage Cl"));
	}
	public BufferedImage getGameScreen() {
		return robot.createScreenCapture(gameWindow);
	}
	public BufferedImage getInnerGameScreen() {
		return robot.createScreenCapture(innerGameWindow);
	}
	
	/**
	 * Accepts only non-empty strings of the ASCII digits 0 to 9, so Integer.parseInt never sees a
	 * sign or a space.
	 */
	private boolean isValidNumberString(String s) {
		if (s.isEmpty()) return false;
		for (char c : s.toCharArray()) {
			if (c != '0' && c != '1' && c != '2' && c != '3' && c != '4' && c != '5' && c != '6' && c != '7' && c != '8' && c != '9') return false;
		}
		return true;
	}
	
	public File getGameExecutable() {
		return executable;
	}
}
