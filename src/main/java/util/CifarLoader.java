/*
 * Loads images and labels from CIFAR-10 binary batch files in one folder and converts between
 * images and three-channel tensors. load fills parallel image and label lists, read back by index,
 * plus the label names. asTensor and asImage map 8-bit colour components to values in 0..1 and
 * back.
 */
package util;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import matrix.Tensor;

/**
 * Reads CIFAR-10 binary batches: records of a label byte, then 1024 red, 1024 green and 1024 blue
 * bytes, each 32x32 row by row. Label names come from batches.meta.txt, one per line.
 */
public class CifarLoader
{
	private File folder;
	private List<BufferedImage> images = new ArrayList<BufferedImage>();
	private List<Integer> categories = new ArrayList<Integer>();
	private List<String> categoryNames = new ArrayList<String>();
	
	public CifarLoader(File folder)
	{
		this.folder = folder;
	}
	
	/** Reads the first count images of data_batch_<batch>.bin */
	public void load(int batch, int count) throws Exception
	{
		// Blank lines are skipped, so a trailing empty line adds no name; the names are appended
		// again on every call to load.
		for(String line : Files.readAllLines(new File(folder, "batches.meta.txt").toPath()))
			if(!line.trim().isEmpty())
				categoryNames.add(line.trim());
		
		DataInputStream dis = new DataInputStream(new FileInputStream(new File(folder, "data_batch_" + Integer.toString(batch) + ".bin")));
		// 3073 is 1 label byte plus 3 * 1024 colour bytes.
		byte[] record = new byte[3073];
		for(int i = 0; i < count; i++)
		{
			// readFully throws EOFException if the file holds fewer than count records.
			dis.readFully(record);
			// Masked so the signed byte reads as 0..255.
			categories.add(record[0] & 0xFF);
			BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
			for(int p = 0; p < 1024; p++)
			{
				int rgb = ((record[1 + p] & 0xFF) << 16) | ((record[1025 + p] & 0xFF) << 8) | (record[2049 + p] & 0xFF);
				// Pixel p sits at column p % 32, row p / 32, so p = 33 is (1, 1).
				image.setRGB(p % 32, p / 32, rgb);
			}
			images.add(image);
		}
		dis.close();
	}
	
	public int getImageCount()
	{
		return images.size();
	}
	
	public BufferedImage getImage(int i)
	{
		return images.get(i);
	}
	
	public int getCategory(int i)
	{
		return categories.get(i);
	}
	
	public String getCategoryString(int category)
	{
		return categoryNames.get(category);
	}
	
	/** Red, green and blue as slices, each component/255 at (row y, column x) */
	public static Tensor asTensor(BufferedImage image)
	{
		Tensor t = new Tensor(image.getWidth(), image.getHeight(), 3);
		for(int x = 0; x < image.getWidth(); x++)
			for(int y = 0; y < image.getHeight(); y++)
			{
				int rgb = image.getRGB(x, y);
				t.setValueAt(x, y, 0, ((rgb >> 16) & 0xFF) / 255.0);
				t.setValueAt(x, y, 1, ((rgb >> 8) & 0xFF) / 255.0);
				t.setValueAt(x, y, 2, (rgb & 0xFF) / 255.0);
			}
		return t;
	}
	
	/** The inverse of asTensor, each component clamped to 0..255 */
	public static BufferedImage asImage(Tensor t)
	{
		BufferedImage image = new BufferedImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < t.getWidth(); x++)
			for(int y = 0; y < t.getHeight(); y++)
			{
				int rgb = 0;
				for(int z = 0; z < 3; z++)
					rgb = (rgb << 8) | (int)Math.max(0, Math.min(255, Math.round(t.getValueAt(x, y, z) * 255)));
				image.setRGB(x, y, rgb);
			}
		return image;
	}
}
