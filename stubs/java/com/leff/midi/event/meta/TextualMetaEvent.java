// Stand-in for the MIDI library com.leff.midi, written for this project; file I/O is handed to
// javax.sound.midi.
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

import java.nio.charset.StandardCharsets;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiMessage;

/**
 * A meta-event carrying text (types 0x01 to 0x0F). Text is stored as ISO-8859-1, one byte per
 * char, the same way MIDIUtil.readLine turns bytes into chars.
 */
public class TextualMetaEvent extends MidiEvent {
	private final int mType;
	protected String mText;

	/**
	 * Public and concrete in this stub, so MidiFile can build it for any text type; in the library
	 * this class is abstract and only its subclasses are created.
	 */
	public TextualMetaEvent(long tick, long delta, int type, String text) {
		super(tick, delta);
		mType = type;
		mText = text;
	}

	public int getType() {
		return mType;
	}

	public String getText() {
		return mText;
	}

	public void setText(String t) {
		mText = t;
	}

	public MidiMessage toMessage() throws InvalidMidiDataException {
		byte[] data = mText.getBytes(StandardCharsets.ISO_8859_1);
		return new MetaMessage(mType, data, data.length);
	}

	public String toString() {
		return getClass().getSimpleName() + " tick " + mTick + ", type " + mType + ", text " + mText;
	}
}
