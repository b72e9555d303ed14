/*
 * Checks the static parseTCPMsg of PadTextMessage and PadRecording. Each one turns a '/'-separated
 * payload, with or without surrounding '#', into a list with at most one record. A too-short or
 * non-numeric payload gives an empty list instead of throwing.
 */
package com.quabevel.libpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** parseTCPMsg of PadTextMessage and PadRecording: one record from its '/'-separated payload. */
@RunWith(RobolectricTestRunner.class)
public class PadParsersTest {

	@Test
	public void textMessageFromItsPayload() {
		// Text-message fields: first, userID, third, text, timeGMT, outgoing flag, status.
		// toString prints the first and third fields around the bracketed text.
		PadTextMessage m = PadTextMessage.parseTCPMsg("#12/3/101/hello there/1700000000/1/2#").get(0);
		assertEquals("12.101[hello there] 3 1700000000 true 2", m + " " + m.userID + " " + m.timeGMT + " " + m.isOutgoing + " " + m.status);
	}

	@Test
	public void textMessageWhoseTextHoldsSlashesAndHashes() {
		// The text keeps its own '/' and '#', so the fixed fields around it, not every separator,
		// bound the text.
		PadTextMessage m = PadTextMessage.parseTCPMsg("#12/3/101/gate #2 at 10/5/1700000000/1/2#").get(0);
		assertEquals("12.101[gate #2 at 10/5] 3 1700000000 true 2", m + " " + m.userID + " " + m.timeGMT + " " + m.isOutgoing + " " + m.status);
	}

	@Test
	public void recordingFromItsPayload() {
		// Recording fields in order: dbID, userID, radioID, initRadioID, callType, outgoing flag,
		// timeGMT, duration.
		PadRecording r = PadRecording.parseTCPMsg("#5/3/101/102/2/0/1700000000/42#").get(0);
		assertEquals("5 3 101 102 2 false 1700000000 42",
				r.dbID + " " + r.userID + " " + r.radioID + " " + r.initRadioID + " " + r.callType + " " + r.isOutgoing + " " + r.timeGMT + " " + r.duration);
	}

	@Test
	public void onlyOneIsOutgoingAndAShortOrBadPayloadGivesNothing() {
		// An outgoing field of 2 reads as false, while 1 reads as true for a recording.
		assertEquals(false, PadTextMessage.parseTCPMsg("1/1/1/x/0/2/0").get(0).isOutgoing);
		assertEquals(true, PadRecording.parseTCPMsg("1/1/1/1/1/1/0/0").get(0).isOutgoing);
		// Six fields are too few for a text message, and a non-numeric third recording field drops
		// the record.
		assertTrue(PadTextMessage.parseTCPMsg("1/1/1/x/0/1").isEmpty());
		assertTrue(PadRecording.parseTCPMsg("1/1/x/1/1/1/0/0").isEmpty());
	}
}
