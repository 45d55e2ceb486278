// Stand-in for the MIDI library com.leff.midi, written for this project; file I/O is handed to
// javax.sound.midi.
package com.leff.midi.event;

import javax.sound.midi.ShortMessage;

public class NoteOff extends NoteEvent {
	public NoteOff(long tick, int channel, int note, int velocity) {
		super(ShortMessage.NOTE_OFF, tick, channel, note, velocity);
	}
}
