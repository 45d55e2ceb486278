package zenneLio.lstmStuff.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.InputStream;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.hyperic.sigar.CpuInfo;
import org.hyperic.sigar.CpuPerc;
import org.hyperic.sigar.Mem;
import org.hyperic.sigar.Sigar;

/**
 * This window samples CPU and memory use through Sigar on its own thread and draws scrolling
 * graphs straight onto two panels.
 */
public class ResourceDisplay extends JFrame implements Runnable {
	
	/**
	 * The thread that draws the resource usage
	 */
	private Thread t;
	
	/**
	 * Utility to get system resource informations
	 */
	private Sigar sigar = new Sigar();
	
	/**
	 * Utility to get memory informations
	 */
	private Mem mem;
	
	/**
	 * A panel to paint the CPU usage information
	 */
	private JPanel cpuPanel;
	
	/**
	 * A panel to paint the memory usage information
	 */
	private JPanel memoryPanel;
	
	/**
	 * The graphics of the cpuPanel initialized in the thread loop
	 */
	private Graphics cpuGraphics = null;
	
	/**
	 * The graphics of the memoryPanel initialized in the thread loop
	 */
	private Graphics memoryGraphics = null;
	
	/**
	 * Utility to get cpu informations
	 */
	private CpuPerc cpu;
	
	/**
	 * A label to display the informations of this cpu
	 */
	private JLabel lblCpuInfo;
	
	/**
	 * Basically a POJO of cpu informations
	 */
	private CpuInfo cpuInfo;
	
	/**
	 * like Intel(R) Xeon(R) E5-1620 v4 without the {cores} Cores and 3.50GHz etc.
	 */
	private String customCpuName;
	
	/**
	 * color of the CPU usage line
	 */
	private static Color cpuColor = new Color(17, 125, 187);
	
	/**
	 * color of the area below the CPU usage line
	 */
	private static Color cpuColor2 = new Color(206, 226, 240);
	
	/**
	 * color of the memory usage line
	 */
	private static Color memoryColor = new Color(149, 40, 180);
	
	/**
	 * color of the area below the memory usage line
	 */
	private static Color memoryColor2 = new Color(227, 212, 230);
	
	/**
	 * whether hyperthreading is enabled, determined in the constructor
	 */
	private final boolean isHyperthreading;
	
	/**
	 * CPU usage history in pixels of panel height, newest first, updated every 500 millis
	 */
	private int[] usages;
	
	/**
	 * This holds the memory usage history, with the same layout as usages.
	 */
	private int[] memUsages;
	
	public ResourceDisplay() throws Exception {
		this(null, null, null);
	}
	
	/**
	 * 
	 * @param customTitle a title if you want to override "System Resources" as the frame title
	 * @param customCpuName something like Intel(R) Xeon(R) E5-2620 that represents the string before v4 without the {cores} Cores and 3.50GHz etc
	 * @param customMemoryType text shown after the memory size, e.g. the memory technology (DDRx)
	 * @throws Exception
	 */
	public ResourceDisplay(String customTitle, String customCpuName, String customMemoryType) throws Exception {
		super(customTitle == null ? "System Resources" : customTitle);
		this.customCpuName = customCpuName;
		// There is no layout manager, so every component uses fixed bounds. The preferred size of
		// 400x140 fits the lower panel, which ends at y = 130.
		getContentPane().setLayout(null);
		getContentPane().setPreferredSize(new Dimension(400, 140));
		setResizable(false);
		// The close button does nothing. The window has to be closed with closeFrame(), which also
		// stops the drawing loop.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		JLabel lblCpu = new JLabel("CPU:");
		lblCpu.setBounds(10, 11, 46, 14);
		getContentPane().add(lblCpu);
		isHyperthreading = isHyperthreadingEnabled();
		cpuInfo = sigar.getCpuInfoList()[0];
		// When hyperthreading is detected, the logical count is halved to give cores, which
		// assumes two threads per core. For example, 8 logical processors show as "4C/8T".
		lblCpuInfo = new JLabel((customCpuName == null ? cpuInfo.getModel() : customCpuName) + " @ " + Double.toString(cpuInfo.getMhz() / 1000.0) + "GHz (" + Integer.toString(cpuInfo.getTotalCores() / (isHyperthreading ? 2 : 1)) + "C/" + Integer.toString(cpuInfo.getTotalCores()) + "T)");
		lblCpuInfo.setBounds(66, 11, 324, 14);
		getContentPane().add(lblCpuInfo);
		cpuPanel = new JPanel();
		cpuPanel.setBackground(Color.WHITE);
		cpuPanel.setBounds(10, 31, 380, 35);
		getContentPane().add(cpuPanel);
		
		JLabel lblMemory = new JLabel("Memory:");
		lblMemory.setBounds(10, 77, 46, 14);
		getContentPane().add(lblMemory);
		mem = sigar.getMem();
		// Total bytes are converted to GiB and rounded up. For example, 15.9 GiB is shown as
		// "16.0GB".
		JLabel lblMemoryInfo = new JLabel(Double.toString(Math.ceil(mem.getTotal() / 1024.0 / 1024.0 / 1024.0)) + "GB " + (customMemoryType == null ? "" : customMemoryType));
		lblMemoryInfo.setBounds(66, 77, 324, 14);
		getContentPane().add(lblMemoryInfo);
		memoryPanel = new JPanel();
		memoryPanel.setBackground(Color.WHITE);
		memoryPanel.setBounds(10, 95, 380, 35);
		getContentPane().add(memoryPanel);
		
		pack();
	}
	
	private boolean isHyperthreadingEnabled() {
		try {
			// wmic is a Windows command. If it cannot be run, the exception is caught and false is
			// returned.
			Process p = Runtime.getRuntime().exec(new String[]{"wmic", "CPU", "Get", "NumberOfCores,NumberOfLogicalProcessors", "/Format:List"});
			p.waitFor();
			
			InputStream pIn = p.getInputStream();
			String sss = "";
			// Reading happens only after the process has exited, taking whatever bytes are
			// buffered at that point.
			while (pIn.available() > 0) {
				sss += ((char) pIn.read());
			}
			String[] lines = sss.split("\n");
			int noc = -1;
			int nolp = -1;
			for (String s : lines) {
				if (s.startsWith("NumberOfCores=")) noc = Integer.parseInt(s.substring("NumberOfCores=".length()).trim());
				else if (s.startsWith("NumberOfLogicalProcessors=")) nolp = Integer.parseInt(s.substring("NumberOfLogicalProcessors=".length()).trim());
			}
			
			System.out.println("[DEBUG] Number of physical cores is " + Integer.toString(noc) + ", number of logical processors is " + Integer.toString(nolp));
			// If neither line is found, both counts stay -1 and the result is false.
			if (noc != nolp) return true;
			else return false;
		} catch (Exception e) {
			System.err.println("Error while trying to find out if hyperthreading is enabled: ");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Shows the frame
	 */
	public void showFrame() {
		setVisible(true);
		t = new Thread(this);
		t.start();
	}
	
	/**
	 * closes the frame
	 */
	public void closeFrame() {
		// Hiding the frame ends the loop in run(). join() then waits for the last iteration, which
		// can take about 500 ms.
		setVisible(false);
		try {
			t.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the CPU and memory usage graphs every 500 millis while the frame is visible
	 */
	@Override
	public void run() {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// There is one entry per pixel column plus one. A 380-pixel panel gives 381 entries.
		usages = new int[cpuPanel.getWidth() + 1];
		memUsages = new int[memoryPanel.getWidth() + 1];
		while (isVisible()) {
			// The Graphics objects are fetched once and reused. The drawing lives outside paint(),
			// so anything Swing repaints stays blank until the next tick.
			if (cpuGraphics == null) cpuGraphics = cpuPanel.getGraphics();
			if (memoryGraphics == null) memoryGraphics = memoryPanel.getGraphics();
			// The history shifts one step toward older entries and the oldest is dropped. Slot 0
			// then receives the new sample.
			for (int i = usages.length - 1; i > 0; --i) {
				usages[i] = usages[i - 1];
			}
			for (int i = memUsages.length - 1; i > 0; --i) {
				memUsages[i] = memUsages[i - 1];
			}
			try {
				cpu = sigar.getCpuPerc();
				mem = sigar.getMem();
				cpuInfo = sigar.getCpuInfoList()[0];
			} catch (Exception e) {
				e.printStackTrace();
			}
			lblCpuInfo.setText((customCpuName == null ? cpuInfo.getModel() : customCpuName) + " @ " + Double.toString(cpuInfo.getMhz() / 1000.0) + "GHz (" + Integer.toString(cpuInfo.getTotalCores() / (isHyperthreading ? 2 : 1)) + "C/" + Integer.toString(cpuInfo.getTotalCores()) + "T)");
			int pixelHeight;
			// getCombined() is a fraction from 0 to 1. For example, 0.5 on a 35-pixel panel gives
			// 17.
			pixelHeight = (int) (cpu.getCombined() * cpuPanel.getHeight());
			usages[0] = pixelHeight;
			// The used percentage runs from 0 to 100. For example, 62.5% of 35 pixels gives 21.
			pixelHeight = (int) ((mem.getUsedPercent() / 100d) * memoryPanel.getHeight());
			memUsages[0] = pixelHeight;
			cpuGraphics.setColor(Color.WHITE);
			memoryGraphics.setColor(Color.WHITE);
			cpuGraphics.fillRect(0, 0, cpuPanel.getWidth(), cpuPanel.getHeight());
			memoryGraphics.fillRect(0, 0, memoryPanel.getWidth(), memoryPanel.getHeight());
			for (int i = 1; i < usages.length; ++i) {
				cpuGraphics.setColor(cpuColor);
				// Time runs left to right, with x = i showing usages[length - i - 1], so the
				// newest sample lands at the right edge. y is inverted, so zero usage draws on the
				// bottom row.
				cpuGraphics.drawLine(i - 1, cpuPanel.getHeight() - usages[usages.length - i] - 1, i, cpuPanel.getHeight() - usages[usages.length - i - 1] - 1);
				// The area below the line is filled only when the sample is above zero.
				if (usages[usages.length - i - 1] != 0) {
					cpuGraphics.setColor(cpuColor2);
					cpuGraphics.drawLine(i, cpuPanel.getHeight() - usages[usages.length - i - 1] - 1, i, cpuPanel.getHeight() - 1);
				}
			}
			for (int i = 1; i < memUsages.length; ++i) {
				memoryGraphics.setColor(memoryColor);
				memoryGraphics.drawLine(i - 1, memoryPanel.getHeight() - memUsages[memUsages.length - i] - 1, i, memoryPanel.getHeight() - memUsages[memUsages.length - i - 1] - 1);
				if (memUsages[memUsages.length - i - 1] != 0) {
					memoryGraphics.setColor(memoryColor2);
					memoryGraphics.drawLine(i, memoryPanel.getHeight() - memUsages[memUsages.length - i - 1] - 1, i, memoryPanel.getHeight() - 1);
				}
			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * For testing purpose
	 * @param args
	 */
	public static void main (String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ResourceDisplay rd = new ResourceDisplay(null, "Intel(R) Xeon(R) CPU E5-1620 v4", "DDR4 SDRAM PC4-17000, ECC, registered");
			rd.showFrame();
		} catch (Exception e) {
			System.err.println("Error: ");
			e.printStackTrace();
			System.exit(1);
		}
	}

}
