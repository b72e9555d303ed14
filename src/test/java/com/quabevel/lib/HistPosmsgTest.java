/*
 * Checks HistPosmsg's reading of op-46 position records and its heading calculation, and
 * HistCountmsg's count from op 86. Each frame is built by msg with a length prefix that includes
 * itself.
 */
package com.quabevel.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The history replies: position records (46), their headings, the count (86). */
@RunWith(RobolectricTestRunner.class)
public class HistPosmsgTest {

	/**
	 * d is the number of digits in the total length 1 + d + body length. For body "#1.1#86#6#" (10
	 * characters), d=1 gives 12, which has two digits, so d becomes 2 and the prefix is 13.
	 */
	private static TCPmsg msg(int op, String payload) {
		String body = "#1.1#" + op + "#" + payload + "#";
		int d = 1;
		while (String.valueOf(1 + d + body.length()).length() != d)
			d++;
		return new TCPmsg(("#" + (1 + d + body.length()) + body).toCharArray());
	}

	@Test
	public void recordsWithoutAllSevenFieldsAreSkippedAndTheRestRead() {
		// "9&9" and the six-field record without an address are dropped, so index 1 is the "C 3"
		// record. Its third field is the speed and its sixth is timeGMT.
		HistPosmsg m = new HistPosmsg(msg(46, "1&44.1&26.1&10&0&100&A 1;9&9;1&44.2&26.2&0&0&160;1&44.3&26.3&30&0&220&C 3;"));
		assertEquals(2, m.PosList.size());
		HistPos p = m.PosList.get(1);
		assertEquals(44.3, p.lat, 0);
		assertEquals(26.3, p.lng, 0);
		assertEquals(30, p.speed);
		assertEquals(220, p.timeGMT);
		assertEquals("C 3", p.Address);
	}

	@Test
	public void headingIsTheMoveFromThePreviousPositionIn45DegreeSteps() {
		double[] track = {44.0, 26.0, 44.1, 26.1, 44.2, 26.1, 44.2, 26.0, 44.1, 25.9, 44.1, 25.9, 44.0, 26.0, 44.0, 26.1};
		ArrayList<HistPos> l = new ArrayList<>();
		for (int i = 0; i < track.length; i += 2) {
			HistPos p = new HistPos();
			p.lat = track[i];
			p.lng = track[i + 1];
			l.add(p);
		}
		// The message only gives access to CalcHeadingForArray, which overwrites each position's
		// heading in place. Angles run counterclockwise from east (east 0, north 90, west 180),
		// and a position that has not moved repeats the previous heading.
		new HistPosmsg(msg(46, "")).CalcHeadingForArray(l);
		// first, north-east, north, west, south-west, standing still, south-east, east
		int[] expected = {0, 45, 90, 180, 225, 225, 315, 0};
		for (int i = 0; i < expected.length; i++)
			assertEquals("position " + i, expected[i], l.get(i).heading);
	}

	@Test
	public void standingStillAfterMovingEastOrWestKeepsTheHeading() {
		// The track moves east (0), stays (0), moves back west (180), then stays (180).
		HistPosmsg m = new HistPosmsg(msg(46, "1&44&26&0&0&1&A;1&44&26.1&0&0&2&A;1&44&26.1&0&0&3&A;1&44&26&0&0&4&A;1&44&26&0&0&5&A;"));
		int[] expected = {0, 0, 0, 180, 180};
		for (int i = 0; i < expected.length; i++)
			assertEquals("position " + i, expected[i], m.PosList.get(i).heading);
	}

	@Test
	public void countIsTheNumberInTheFirstRecordOrZero() {
		// A record with no trailing ';' is still read, and a non-numeric first record gives 0.
		assertEquals(2000, new HistCountmsg(msg(86, "2000;")).histcountValue.count);
		assertEquals(6, new HistCountmsg(msg(86, "6")).histcountValue.count);
		assertEquals(0, new HistCountmsg(msg(86, "none;")).histcountValue.count);
	}
}
