// Stand-in for the MIDI library com.leff.midi, written for this project; file I/O is handed to
// javax.sound.midi.
package com.leff.midi.event;

import javax.sound.midi.ShortMessage;

public class NoteOn extends NoteEvent {
	public NoteOn(long tick, int channel, int note, int velocity) {
		super(ShortMessage.NOTE_ON, tick, channel, note, velocity);
	}
}
