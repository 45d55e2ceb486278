// Stand-in for the MIDI library com.leff.midi, written for this project; file I/O is handed to
// javax.sound.midi.
package com.leff.midi.event;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

/**
 * Shared part of NoteOn and NoteOff.
 */
abstract class NoteEvent extends MidiEvent {
	private final int mCommand;
	private final int mChannel;
	private final int mNote;
	/**
	 * The library's NoteOn and NoteOff expose the velocity through getVelocity; here only
	 * toMessage and toString read it.
	 */
	private final int mVelocity;

	NoteEvent(int command, long tick, int channel, int note, int velocity) {
		super(tick, 0);
		mCommand = command;
		mChannel = channel;
		mNote = note;
		mVelocity = velocity;
	}

	public int getChannel() {
		return mChannel;
	}

	public int getNoteValue() {
		return mNote;
	}

	public MidiMessage toMessage() throws InvalidMidiDataException {
		return new ShortMessage(mCommand, mChannel, mNote, mVelocity);
	}

	public String toString() {
		return getClass().getSimpleName() + " tick " + mTick + ", channel " + mChannel + ", note " + mNote + ", velocity " + mVelocity;
	}
}
