/*
 * Converts MIDI data to and from a line-based text form: a name line, "R:" with the resolution in
 * hex, "T:" with the starting BPM, then tempo lines "T<bpm>,<hex delta>" and note lines "N<note
 * char><channel char>,<hex delta>,<hex length>", ending with "E". toTextFile gathers note and
 * tempo events from every track, pairs them with connectNotes, sorts them and writes them.
 * toMidiFile reads the lines back into a tempo track and a note track, turning deltas into
 * absolute ticks.
 */
package util;

import com.leff.midi.MidiFile;
import com.leff.midi.MidiTrack;
import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.Text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MIDIUtil 
{	
	/**
	 * Set once when the class loads, before any conversion; as static flags they hold for every
	 * MidiTrack and MidiEvent in the process.
	 */
	static
	{
		MidiTrack.deltaFix = true;
		MidiEvent.statusByteFix = true;
	}
	
	public static MidiFile toMidiFile(File inputFile) throws Exception
	{
		FileInputStream fis = new FileInputStream(inputFile);
		String name = readLine(fis);
		String l = readLine(fis);
		if(!l.startsWith("R:"))
			throw new Exception("Invalid header: no resolution specified");
		int resolution = Integer.parseInt(l.substring(2), 16);
		l = readLine(fis);
		if(!l.startsWith("T:"))
			throw new Exception("Invalid header: no tempo specified");
		float bpm = Float.parseFloat(l.substring(2));
		MidiFile midi = new MidiFile(resolution);
		MidiTrack tempoTrack = new MidiTrack();
		Tempo tempo = new Tempo();
		tempo.setBpm(bpm);
		Text text = new Text(0, 0, name);
		tempoTrack.insertEvent(tempo);
		tempoTrack.insertEvent(text);
		MidiTrack noteTrack = new MidiTrack();
		long totalTime = 0;
		int cntr = 0;
		
		
		
		while(fis.available() > 0)
		{
			cntr++;
			try
			{
				l = readLine(fis);
				if(l.equals("E"))
					break;
				if(l.startsWith("T"))
				{
					String[] parts = l.substring(1).split(",");
					float newBpm = Float.parseFloat(parts[0]);
					totalTime += Long.parseLong(parts[1], 16);
					Tempo newTempo = new Tempo(totalTime, 0, (int)(60000000f / newBpm));
					tempoTrack.insertEvent(newTempo);
					continue;
				}
				// The note value and channel sit at indices 1 and 2 as raw chars and a comma at
				// index 3, so the split gives an empty parts[0], the delta in parts[1] and the
				// length in parts[2]; "N<#,1e0,1e0" is note 60 on channel 0, 480 ticks after the
				// previous event and 480 ticks long.
				String[] parts = l.substring(3).split(",");
				int noteVal = (short)l.charAt(1);
				int channel = (short)l.charAt(2) - 35;
				totalTime += Long.parseLong(parts[1], 16);
				// A zero delta still moves the clock one tick, so a note at the same tick as the
				// one before starts a tick later, and so does every note after it.
				if(Long.parseLong(parts[1], 16) == 0)
				{
					totalTime += 1;
				}
				long length = Long.parseLong(parts[2], 16);
				NoteOn on = new NoteOn(totalTime, channel, noteVal, 100);
				NoteOff off = new NoteOff(totalTime + length, channel, noteVal, 0);
				
				noteTrack.insertEvent(on);
				noteTrack.insertEvent(off);
			}
			catch(Exception e)
			{
				// cntr counts lines after the three header lines, so cntr + 3 is the failing
				// line's number in the file; any bad line ends the process.
				System.err.println(new StringBuilder("Error in line ").append(Integer.toString(cntr + 3)).toString());
				e.printStackTrace();
				System.exit(1);
			}
		}
		midi.addTrack(tempoTrack);
		midi.addTrack(noteTrack);
		fis.close();
		return midi;
	}
	
	public static void toMidiFile(File inputFile, File outputFile) throws Exception
	{
		toMidiFile(inputFile).writeToFile(outputFile);
	}
	
	/**
	 * Reads single bytes up to a newline or the end of the stream and trims the result, which also
	 * drops a trailing '\r'.
	 */
	public static String readLine(FileInputStream fis) throws Exception
	{
		String line = "";
		while(fis.available() > 0)
		{
			char c = (char)fis.read();
			if(c == '\n')
				return line.trim();
			else
				line += c;
		}
		return line.trim();
	}
	
	public static void toTextFile(File midiFile, File outputFile, int maxLineCount) throws Exception
	{
		toTextFile(new MidiFile(midiFile), outputFile, maxLineCount);
	}
	
	public static void toTextFile(MidiFile midi, File outputFile, int maxLineCount) throws Exception
	{
		List<MidiEvent> importantEvents = new ArrayList<MidiEvent>();
		List<Tempo> tempos = new ArrayList<Tempo>();
		
		
		boolean foundTempo = false;
		for(int i = 0; i < midi.getTrackCount(); i++)
		{
			for(MidiEvent event : midi.getTrack(i).getEvents())
			{
				if(event instanceof NoteOn || event instanceof NoteOff)
					importantEvents.add(event);
				if(event instanceof Tempo)
				{
					importantEvents.add((Tempo) event);
					if(event.getTick() == 0)
						foundTempo = true;
					else
						tempos.add((Tempo) event);
				}
			}
		}
		// When no tempo sits at tick 0, a default Tempo is appended to supply the starting BPM.
		if(!foundTempo)
		{
			System.out.println("No beginning Tempo event found. Using default speed of 120BPM");
			importantEvents.add(new Tempo());
		}
		
		FileOutputStream strem = new FileOutputStream(outputFile);
		strem.write(new StringBuilder(outputFile.getName()).append("\nR:").append(Integer.toHexString(midi.getResolution())).append("\n").toString().getBytes());
		for(MidiEvent event : importantEvents)
		{
			if(event instanceof Tempo && event.getTick() == 0)
			{
				strem.write(new StringBuilder("T:").append(Float.toString(((Tempo)event).getBpm())).append("\n").toString().getBytes());
				strem.flush();
				break;
			}
		}
		List<Note> ns = connectNotes(importantEvents);
		
		ns = sortByTickNotes(ns);
		
		long lastTick = 0;
		int cntr = 0;
		for(Note n : ns)
		{				
			// The note value is written as a raw char, and values below 32 would be control
			// characters such as '\n', which would split the line.
			if(n.getStart().getNoteValue() < 32)
				continue;
			
			// Tempo changes up to this note's start go first. Deltas are measured from the previous
			// written note or tempo, matching how toMidiFile accumulates totalTime.
			for(Tempo t : tempos)
			{
				// A tempo is written once its tick lies between the last written tick and this
				// note's start; setting mpqn to 1 marks it as written so this test skips it for
				// later notes, which also changes the Tempo objects of the MidiFile passed in.
				if(t.getMpqn() > 1 && t.getTick() >= lastTick && t.getTick() <= n.getStart().getTick())
				{
					strem.write(new StringBuilder("T").append(Float.toString(t.getBpm())).append(",").append(Long.toHexString(t.getTick() - lastTick)).append("\n").toString().getBytes());
					strem.flush();
					t.setMpqn(1);
					lastTick = t.getTick();
				}
			}
			
			// Channel is stored as its value plus 35, so channel 0 becomes '#'; note 60 on channel
			// 0 starting at 480 after lastTick 0 and ending at 960 becomes "N<#,1e0,1e0".
			strem.write(new StringBuilder("N").append((char)n.getStart().getNoteValue()).append((char)(n.getStart().getChannel() + 35)).append(",").append(Long.toHexString(n.getStart().getTick() - lastTick)).append(",")
														.append(Long.toHexString(n.getEnd().getTick() - n.getStart().getTick())).append("\n").toString().getBytes());
			strem.flush();
			
			
			
			
			lastTick = n.getStart().getTick();
			
			cntr++;
			// Only note lines count toward maxLineCount; a value of 0 or less still lets one note
			// through.
			if(cntr >= maxLineCount)
				break;
		}
		
		strem.write('E');
		strem.flush();
		strem.close();
	}
	
	/**
	 * Insertion sort on start tick, in place, returning the same list; the strict > keeps notes
	 * with equal ticks in their incoming order.
	 */
	public static List<Note>sortByTickNotes(List<Note> list)
	{
		for (int i = 1; i < list.size(); i++) 
		{
		    Note event = list.get(i);
		    int j = i;
		    while (j > 0 && list.get(j - 1).getStart().getTick() > event.getStart().getTick())
		    {
		        list.set(j, list.get(j - 1));
		        j--;
		    }
		    list.set(j, event);
		}
		return list;
	}
	
	/**
	 * Pairs events one note value from 0 to 127 at a time, scanning the whole list for each value.
	 * A NoteOff closes the latest open Note of that value on its channel with a strictly earlier
	 * start tick. Returns null for a null or empty list.
	 */
	public static List<Note> connectNotes(List<MidiEvent> events)
	{
		if(events == null)
			return null;
		if(events.isEmpty())
			return null;
		List<Note> returnnotes = new ArrayList<Note>();
		List<Note> tempNotes = new ArrayList<Note>();
		for(int o = 0; o < 128; o ++)
		{
			for(int l = 0; l < events.size(); l++)
			{
				MidiEvent event = events.get(l);
				if(event instanceof NoteOn && ((NoteOn)event).getNoteValue() == o)
				{
					tempNotes.add(new Note((NoteOn) event, null));
				}
				if(event instanceof NoteOff  && ((NoteOff)event).getNoteValue() == o && !tempNotes.isEmpty())
				{
					int start = tempNotes.size();
					if(start != 0)
						start--;
					for(int m = start; m > -1; m--)
					{
						Note currentNote = tempNotes.get(m);
						if(currentNote.getEnd() == null && currentNote.getStart().getTick() < event.getTick() && currentNote.getStart().getChannel() == ((NoteOff)event).getChannel())
						{
							currentNote.setEnd((NoteOff) event);
							break;
						}
					}
				}
			}
			if(!tempNotes.isEmpty())
			{
				// Only notes with an end later than their start are kept, so unmatched NoteOns are
				// dropped; output is grouped by note value, hence the sort in toTextFile.
				for(Note n : tempNotes)
					if(n.getStart() != null && n.getEnd() != null && n.getEnd().getTick() > n.getStart().getTick())
						returnnotes.add(n);
				tempNotes.clear();
			}
		}
		return returnnotes;
	}
	
	public static class Note
	{
		private NoteOn start;
		private NoteOff end;
		
		public Note(NoteOn start, NoteOff end)
		{
			this.start = start;
			this.end = end;
		}
		
		public NoteOn getStart()
		{
			return start;
		}

		public void setStart(NoteOn start)
		{
			this.start = start;
		}

		public NoteOff getEnd()
		{
			return end;
		}
		
		public void setEnd(NoteOff end)
		{
			this.end = end;
		}
		
		@Override
		public String toString()
		{
			return new StringBuilder("Start: ").append(start.toString()).append(", end: ").append(end.toString()).toString();
		}
	}
}
