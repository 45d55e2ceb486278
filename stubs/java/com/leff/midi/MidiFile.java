// Stand-in for the MIDI library com.leff.midi, written for this project; file I/O is handed to
// javax.sound.midi.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;
import com.leff.midi.event.NoteOff;
import com.leff.midi.event.NoteOn;
import com.leff.midi.event.meta.Tempo;
import com.leff.midi.event.meta.Text;
import com.leff.midi.event.meta.TextualMetaEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * A MIDI file with a PPQ resolution (ticks per quarter note) and its tracks. Reading keeps only
 * notes, tempos and text meta-events; everything else in the file is skipped.
 */
public class MidiFile {
	private final int mResolution;
	private final List<MidiTrack> mTracks = new ArrayList<MidiTrack>();

	public MidiFile(int resolution) {
		mResolution = resolution;
	}

	/** Reads a standard MIDI file. */
	public MidiFile(File file) throws IOException {
		Sequence sequence;
		try {
			sequence = MidiSystem.getSequence(file);
		} catch (InvalidMidiDataException e) {
			throw new IOException("Not a readable MIDI file: " + file, e);
		}
		if (sequence.getDivisionType() != Sequence.PPQ) {
			throw new IOException("Only PPQ timing is supported: " + file);
		}
		mResolution = sequence.getResolution();
		for (Track track : sequence.getTracks()) {
			MidiTrack midiTrack = new MidiTrack();
			for (int i = 0; i < track.size(); i++) {
				MidiEvent event = toEvent(track.get(i).getMessage(), track.get(i).getTick());
				if (event != null) {
					midiTrack.insertEvent(event);
				}
			}
			mTracks.add(midiTrack);
		}
	}

	private static MidiEvent toEvent(MidiMessage message, long tick) {
		if (message instanceof ShortMessage) {
			ShortMessage m = (ShortMessage) message;
			// A NOTE_ON with velocity 0 means note off.
			if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) {
				return new NoteOn(tick, m.getChannel(), m.getData1(), m.getData2());
			}
			// A velocity-0 NOTE_ON comes back as a NoteOff with velocity 0 in this stub, while the
			// library's reader keeps it as a NoteOn with velocity 0.
			if (m.getCommand() == ShortMessage.NOTE_ON || m.getCommand() == ShortMessage.NOTE_OFF) {
				return new NoteOff(tick, m.getChannel(), m.getData1(), m.getData2());
			}
		} else if (message instanceof MetaMessage) {
			MetaMessage m = (MetaMessage) message;
			byte[] d = m.getData();
			if (m.getType() == Tempo.TYPE && d.length == 3) {
				return new Tempo(tick, 0, ((d[0] & 0xFF) << 16) | ((d[1] & 0xFF) << 8) | (d[2] & 0xFF));
			}
			if (m.getType() == 0x01) {
				return new Text(tick, 0, new String(d, StandardCharsets.ISO_8859_1));
			}
			// Types 0x02 to 0x0F become plain TextualMetaEvent objects in this stub, where the
			// library builds named subclasses such as TrackName and Lyrics.
			if (m.getType() > 0x01 && m.getType() <= 0x0F) {
				return new TextualMetaEvent(tick, 0, m.getType(), new String(d, StandardCharsets.ISO_8859_1));
			}
		}
		return null;
	}

	public void addTrack(MidiTrack track) {
		mTracks.add(track);
	}

	public int getTrackCount() {
		return mTracks.size();
	}

	public MidiTrack getTrack(int index) {
		return mTracks.get(index);
	}

	public int getResolution() {
		return mResolution;
	}

	/** Writes a standard MIDI file: type 1 for several tracks, type 0 for one. */
	public void writeToFile(File file) throws IOException {
		try {
			Sequence sequence = new Sequence(Sequence.PPQ, mResolution);
			for (MidiTrack midiTrack : mTracks) {
				Track track = sequence.createTrack();
				for (MidiEvent event : midiTrack.getEvents()) {
					track.add(new javax.sound.midi.MidiEvent(event.toMessage(), event.getTick()));
				}
			}
			MidiSystem.write(sequence, mTracks.size() > 1 ? 1 : 0, file);
		} catch (InvalidMidiDataException e) {
			throw new IOException("Cannot write MIDI file: " + file, e);
		}
	}
}
