/*
 * A text meta-event that passes 1 with its text to TextualMetaEvent; clone rebuilds it from the
 * same tick, delta and text.
 */
package com.leff.midi.event.meta;

import com.leff.midi.event.MidiEvent;

/**
 * Defines a Text meta-event.
 */
public class Text extends TextualMetaEvent {
	public Text(long tick, long delta, String text) {
		super(tick, delta, 1, text);
	}

	public MidiEvent clone() {
		return new Text(mTick, mDelta.getValue(), mText);
	}

	public void setText(String t) {
		super.setText(t);
		
	}

	public String getText() {
		return super.getText();
	}
}
