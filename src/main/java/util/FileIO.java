/*
 * Reads and writes whole text files one byte per char, and passes file streams to a network's own
 * loadState or saveState for each of the two model types. Loading closes its stream in a finally
 * block, so the file is closed even when loadState throws; saving closes it after saveState
 * returns.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import model.ConvNet;
import model.NeuralNetwork;

public class FileIO
{
	public static String readAllText(String filePath) throws Exception
	{
		String text = "";
		FileInputStream fis = new FileInputStream(new File(filePath));
		while(fis.available() > 0)
		{
			text += (char)fis.read();
		}
		fis.close();
		return text;
	}
	
	public static void writeAllText(String filePath, String text) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(new File(filePath));
		for(char c : text.toCharArray())
		{
			// Only the low eight bits of each char are written, which undoes readAllText for chars
			// up to 255.
			fos.write((byte)c);
			fos.flush();
		}
		fos.close();
	}

	public static void loadNeuralNetwork(String path, NeuralNetwork network) throws Exception
	{
		FileInputStream fis = new FileInputStream(new File(path));
		try
		{
			network.loadState(fis);
		}
		finally
		{
			fis.close();
		}
	}
	
	public static void saveNeuralNetwork(String path, NeuralNetwork network) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(new File(path));
		network.saveState(fos);
		fos.close();
	}
	
	
	
	public static void loadNeuralNetwork(String path, ConvNet network) throws Exception
	{
		FileInputStream fis = new FileInputStream(new File(path));
		try
		{
			network.loadState(fis);
		}
		finally
		{
			fis.close();
		}
	}
	
	public static void saveNeuralNetwork(String path, ConvNet network) throws Exception
	{
		FileOutputStream fos = new FileOutputStream(new File(path));
		network.saveState(fos);
		fos.close();
	}
}
