/*
 * Writes a short song as text, converts it to a MIDI file, and reads that file with
 * javax.sound.midi to check its resolution, sounding notes with their ticks, and tempo events. It
 * then converts the MIDI back to text. The name line must come back as the output file's name,
 * tempo as a double, and every note line unchanged.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MIDIUtilTest {
	// '<' = 60, '@' = 64, 'C' = 67; channel '#' = 0, '$' = 1; a tempo change to 150 bpm between the first
	// two notes. Non-zero deltas, so the round trip is exact.
	private static final List<String> NOTES = Arrays.asList("N<#,10,30", "T150.0,10", "N@#,10,30", "NC$,20,60");

	@Test
	public void textToMidiAndBack(@TempDir Path dir) throws Exception {
		File text = dir.resolve("in.txt").toFile();
		// The header holds a name, R: and T: lines, followed by the NOTES lines and a closing E.
		Files.writeString(text.toPath(), "song\nR:60\nT:100\n" + String.join("\n", NOTES) + "\nE");
		File midi = dir.resolve("out.mid").toFile();
		MIDIUtil.toMidiFile(text, midi);

		Sequence seq = MidiSystem.getSequence(midi);
		assertEquals(Sequence.PPQ, seq.getDivisionType());
		// The header value R:60 becomes resolution 0x60. The note deltas are read the same way:
		// 0x10, plus 0x10 for the tempo event, plus 0x10 gives 0x30, and plus 0x20 gives 0x50.
		assertEquals(0x60, seq.getResolution());
		List<Integer> pitches = new ArrayList<Integer>();
		List<Long> ticks = new ArrayList<Long>();
		List<Integer> mpqns = new ArrayList<Integer>();
		for (Track track : seq.getTracks()) {
			for (int i = 0; i < track.size(); i++) {
				MidiMessage m = track.get(i).getMessage();
				// NOTE_ON messages with velocity 0 act as note-offs, so only positive velocities
				// count as notes.
				if (m instanceof ShortMessage && ((ShortMessage) m).getCommand() == ShortMessage.NOTE_ON
						&& ((ShortMessage) m).getData2() > 0) {
					pitches.add(((ShortMessage) m).getData1());
					ticks.add(track.get(i).getTick());
				}
				if (m instanceof MetaMessage && ((MetaMessage) m).getType() == 0x51) {
					byte[] d = ((MetaMessage) m).getData();
					// The tempo meta event carries microseconds per quarter note as three
					// big-endian bytes. & 0xFF undoes Java's sign extension of each byte.
					mpqns.add(((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF));
				}
			}
		}
		assertEquals(Arrays.asList(60, 64, 67), pitches);
		assertEquals(Arrays.asList(0x10L, 0x30L, 0x50L), ticks);
		assertEquals(Arrays.asList(600000, 400000), mpqns); // 60000000 / 100 and 150 bpm

		File back = dir.resolve("back.txt").toFile();
		MIDIUtil.toTextFile(midi, back, 100);
		List<String> lines = Files.readAllLines(back.toPath());
		// The first line comes back as the output file's name, and the tempo as a double.
		assertEquals(Arrays.asList("back.txt", "R:60", "T:100.0"), lines.subList(0, 3));
		assertEquals(NOTES, lines.subList(3, 3 + NOTES.size()));
		assertEquals("E", lines.get(lines.size() - 1));
		// The size check rules out any extra line between the notes and the final E.
		assertEquals(3 + NOTES.size() + 1, lines.size());
	}
}
