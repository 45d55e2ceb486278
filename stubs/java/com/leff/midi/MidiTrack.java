// Stand-in for the MIDI library com.leff.midi, written for this project; file I/O is handed to
// javax.sound.midi.
package com.leff.midi;

import com.leff.midi.event.MidiEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Events kept in tick order; events with the same tick keep the order they were inserted in.
 */
public class MidiTrack {
	/** Kept for callers; has no effect, deltas are always recomputed from the ticks on insert. */
	public static boolean deltaFix = false;

	private final List<MidiEvent> mEvents = new ArrayList<MidiEvent>();

	public void insertEvent(MidiEvent event) {
		// Search from the end, since events mostly arrive in tick order.
		int i = mEvents.size();
		while (i > 0 && mEvents.get(i - 1).getTick() > event.getTick()) {
			i--;
		}
		mEvents.add(i, event);
		event.setDelta(i == 0 ? event.getTick() : event.getTick() - mEvents.get(i - 1).getTick());
		if (i + 1 < mEvents.size()) {
			MidiEvent next = mEvents.get(i + 1);
			next.setDelta(next.getTick() - event.getTick());
		}
	}

	/** The events in tick order, read-only. */
	public List<MidiEvent> getEvents() {
		// Returns a read-only List in this stub, where the library's getEvents returns its TreeSet
		// of events.
		return Collections.unmodifiableList(mEvents);
	}
}
