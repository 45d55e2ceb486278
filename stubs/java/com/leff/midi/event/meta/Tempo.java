// Stand-in for the MIDI library com.leff.midi, written for this project; file I/O is handed to
// javax.sound.midi.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

/**
 * Set Tempo meta-event (type 0x51): microseconds per quarter note (mpqn), bpm = 60000000 / mpqn.
 */
public class Tempo extends MidiEvent {
	public static final int TYPE = 0x51;

	private int mMpqn;
	private float mBpm;

	/** 120 bpm at tick 0. */
	public Tempo() {
		this(0, 0, 500000);
	}

	public Tempo(long tick, long delta, int mpqn) {
		super(tick, delta);
		setMpqn(mpqn);
	}

	public int getMpqn() {
		return mMpqn;
	}

	public void setMpqn(int mpqn) {
		mMpqn = mpqn;
		mBpm = 60000000f / mpqn;
	}

	public float getBpm() {
		return mBpm;
	}

	public void setBpm(float bpm) {
		mBpm = bpm;
		mMpqn = (int) (60000000f / bpm);
	}

	public MidiMessage toMessage() throws InvalidMidiDataException {
		if (mMpqn < 1 || mMpqn > 0xFFFFFF) {
			throw new InvalidMidiDataException("Tempo out of range, mpqn " + mMpqn);
		}
		byte[] data = { (byte) (mMpqn >> 16), (byte) (mMpqn >> 8), (byte) mMpqn };
		return new MetaMessage(TYPE, data, data.length);
	}

	public String toString() {
		return "Tempo tick " + mTick + ", mpqn " + mMpqn + ", bpm " + mBpm;
	}
}
