/*
 * Shows the resource window at the screen's top-left corner and waits two seconds for it to draw.
 * It then reads its labels and captures part of its content pane, closing the window in finally.
 * The labels must give the CPU name with GHz and core and thread counts, then memory size and
 * type. The capture must contain the line colours of both graphs.
 */
package zenneLio.lstmStuff.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.util.*;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

public class ResourceDisplayTest{
	@Test
	public void showsCpuLabelAndDrawsBothGraphs() throws Exception{
		ResourceDisplay d = new ResourceDisplay(null, "cpu name", "mem type");
		d.setLocation(0, 0);
		d.showFrame();
		Thread.sleep(2000);
		String t = "";
		BufferedImage s;
		try{
			assertTrue(d.isVisible());
			// Labels are joined in component order with a '|' after each, so the regex checks both
			// order and text.
			for(Component c : d.getContentPane().getComponents()) if(c instanceof JLabel) t += ((JLabel)c).getText() + "|";
			Point p = d.getContentPane().getLocationOnScreen();
			s = new Robot().createScreenCapture(new Rectangle(p.x + 10, p.y + 31, 380, 99));
		}finally{
			d.closeFrame();
		}
		assertFalse(d.isVisible());
		assertTrue(t.matches("CPU:\\|cpu name @ [\\d.]+GHz \\(\\d+C/\\d+T\\)\\|Memory:\\|[\\d.]+GB mem type\\|"), t);
		// The line colors of the CPU and the memory graph
		Set<Integer> c = new HashSet<>();
		for(int p : s.getRGB(0, 0, 380, 99, null, 0, 380)) c.add(p);
		// Both colours must appear somewhere in the capture, so it must cover part of each graph.
		assertTrue(c.contains(new Color(17, 125, 187).getRGB()) && c.contains(new Color(149, 40, 180).getRGB()));
	}
}
