/*
 * Prints the machine's CPU core counts using the Windows wmic command. Then, about once a minute,
 * it reads a web page, pulls a USD gold bid price out of its HTML and appends it with a timestamp
 * to gold.txt. The page address comes from the gold.url system property, with a built-in default.
 * The loop runs until 's' is read from standard input.
 */
package zenneLio.lstmStuff.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.time.LocalDateTime;

public class GoldValueTest{
	
	public static void main(String[] args){
		try{
			Process p = Runtime.getRuntime().exec(new String[]{"wmic", "CPU", "Get", "NumberOfCores,NumberOfLogicalProcessors", "/Format:List"});
			p.waitFor();
			InputStream pIn = p.getInputStream();
			String sss = "";
			// Only bytes already buffered once the process has ended are read, one char at a time.
			while(pIn.available() > 0){
				sss = sss + (char)pIn.read();
			}
			System.out.println(sss.trim());
			// Opened in append mode, so earlier records are kept.
			FileOutputStream fos = new FileOutputStream(new File("gold.txt"), true);
			String sURL = System.getProperty("gold.url", "https://www.kitco.com/");
			URL ul = new URL(sURL);
			URLConnection uc = ul.openConnection();
			InputStreamReader isr = new InputStreamReader(uc.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String s = "lol";
			String s_before = "a";
			String fileOutput = "a";
			LocalDateTime ldt = null;
			long startTime = System.currentTimeMillis();
			// Runs until 's' is entered on the console
			while(!(System.in.available() != 0 && System.in.read() == 's')){
				double price = Double.NaN;
				while(s != null){
					s_before = s;
					s = br.readLine();
					// The price line is recognised only when the line right before it holds the
					// USD row marker. The cell tags are stripped and the rest is parsed as a
					// number.
					if(s != null && s.contains("<td id=\"lgq-bid\">") && s_before.contains("id=\"row-USD\"")){
						price = Double.parseDouble(s.trim().replace("<td id=\"lgq-bid\">", "")
								.replace("</td>", ""));
						System.out.println("The current price of gold per ounce in USD is "+'$'+Double.toString(price)+".");
						ldt = LocalDateTime.now();
						// The timestamp is hour:minute/day_month_year without zero padding,
						// followed by the price.
						fileOutput = Integer.toString(ldt.getHour())+":"+
							Integer.toString(ldt.getMinute())+"/"+
							Integer.toString(ldt.getDayOfMonth())+"_"+
							Integer.toString(ldt.getMonthValue())+"_"+
							Integer.toString(ldt.getYear())+": "
							+ "US$"+Double.toString(price)+"\n";
						fos.write(fileOutput.getBytes());
						break;
					}
				}
				// A fresh connection is opened so the next pass reads the page again, also when
				// this one held no price.
				ul = new URL(sURL);
				uc = ul.openConnection();
				br.close();
				isr = new InputStreamReader(uc.getInputStream());
				br = new BufferedReader(isr);
				// s is reset to a non-null value so the inner loop runs again on the new reader.
				s = "lol";
				// Sleeps whatever is left of 60 seconds since the pass began. A 2500 ms pass
				// sleeps 57500 ms, and a pass over a minute doesn't sleep.
				Thread.sleep(Math.max(0, 60000 - (System.currentTimeMillis() - startTime)));
				startTime = System.currentTimeMillis();
				System.gc();
			}
			
			br.close();
			fos.close();
		}
		catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}
}
