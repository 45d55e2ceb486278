/*
 * Holds one pony's image with its race code, one of the three RACE constants, and its palette
 * colours; NerdPonies writes the race and palette into pixels of a base image.
 */
package datasets;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class NerdPone 
{
	public static final int RACE_EARTH_PONY = 0;
	public static final int RACE_UNICORN = 1;
	public static final int RACE_PEGASUS = 2;
	
	private BufferedImage image;
	private int race;
	private Color[] colorPallete;
	
	public NerdPone(BufferedImage image, int race, Color... colorPallete) 
	{
		this.image = image;
		this.race = race;
		this.colorPallete = colorPallete;
	}
	
	public BufferedImage getImage()
	{
		return image;
	}
	
	public int getRace()
	{
		return race;
	}
	
	public Color[] getColorPallete()
	{
		return colorPallete;
	}

}
