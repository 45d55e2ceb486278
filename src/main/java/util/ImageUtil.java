package util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class ImageUtil 
{
	public static void toText(BufferedImage image, File output, String comment) throws Exception
	{
		BufferedWriter bw = new BufferedWriter(new FileWriter(output));
		bw.write("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890.@#_:/-, \n");
		bw.newLine();
		bw.flush();
		// Header lines look like "@W:640#" and "H:480#". toImage drops the first 3 and 2 chars of
		// these lines and strips the '#'.
		bw.write(new StringBuilder("@W:").append(Integer.toString(image.getWidth())).append("#").toString());
		bw.newLine();
		bw.write(new StringBuilder("H:").append(Integer.toString(image.getHeight())).append("#").toString());
		bw.newLine();
		bw.flush();
		// The comment line is always written; without a comment it is left blank.
		if(comment != null && !comment.isEmpty())
			bw.write(new StringBuilder("//").append(comment).toString());
		bw.newLine();
		bw.flush();
		// One text line per column x, holding one entry per y from top to bottom.
		for(int i = 0; i < image.getWidth(); i++)
		{
			for(int j = 0; j < image.getHeight(); j++)
			{
				Color c = new Color(image.getRGB(i, j));
				bw.write(new StringBuilder(fancyFormat(c.getRed())).append(fancyFormat(c.getGreen())).append(fancyFormat(c.getBlue())).append(",").toString());
			}
			bw.flush();
			bw.newLine();
		}
		bw.close();
	}
	
	/**
	 * Pads to two lowercase hex digits for 0 to 255, so 10 gives "0a" and 200 gives "c8".
	 */
	public static String fancyFormat(int number)
	{
		String toReturn = Integer.toHexString(number);
		if(number < 16)
			toReturn = new StringBuilder("0").append(toReturn).toString();
		return toReturn;
	}
	
	public static BufferedImage toImage(File input) throws Exception
	{
		BufferedReader br = new BufferedReader(new FileReader(input));
		// Skips the character-set line written first by toText, and the blank line left by that
		// line's own "\n".
		br.readLine();
		br.readLine();
		int width = Integer.parseInt(br.readLine().substring(3).replaceAll("#", ""));
		int height = Integer.parseInt(br.readLine().substring(2).replaceAll("#", ""));
		// Skips the comment line, which toText always writes, blank when there is no comment.
		br.readLine();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for(int i = 0; i < width; i++)
		{
			String s1 = br.readLine();
			if(!s1.startsWith("//"))
			{
				String[] numbers = s1.split(",");
				for(int j = 0; j < numbers.length; j++)
				{
					if(numbers[j] != null && !numbers[j].isEmpty())
					{
						// The position j in the split line is the y coordinate within column i, and
						// the pixel is the six hex digits toText wrote.
						image.setRGB(i, j, Integer.parseInt(numbers[j], 16));
					}
				}
			}
			else
			{
				// Comment lines don't count as a column
				i--;
			}
		}
		br.close();
		return image;
	}
}
