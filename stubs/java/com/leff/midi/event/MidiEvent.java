// Stand-in for the MIDI library com.leff.midi, written for this project; file I/O is handed to
// javax.sound.midi.
package com.leff.midi.event;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;

/**
 * An event at an absolute tick. The delta (ticks since the previous event of the track) is kept
 * up to date by MidiTrack.insertEvent.
 */
public abstract class MidiEvent {
	/** Kept for callers; has no effect, javax.sound.midi builds the status bytes. */
	public static boolean statusByteFix = false;

	protected long mTick;
	protected Delta mDelta;

	protected MidiEvent(long tick, long delta) {
		mTick = tick;
		mDelta = new Delta(delta);
	}

	public long getTick() {
		return mTick;
	}

	public long getDelta() {
		return mDelta.getValue();
	}

	public void setDelta(long delta) {
		mDelta.setValue(delta);
	}

	/** The javax.sound.midi message MidiFile writes for this event. */
	public abstract MidiMessage toMessage() throws InvalidMidiDataException;

	/**
	 * Holds the delta as a plain long in this stub, where the library keeps it as a
	 * variable-length int.
	 */
	public static class Delta {
		private long mValue;

		public Delta(long value) {
			mValue = value;
		}

		public long getValue() {
			return mValue;
		}

		public void setValue(long value) {
			mValue = value;
		}
	}
}
