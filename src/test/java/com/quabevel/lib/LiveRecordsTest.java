/*
 * Checks the Live tab's parsers on frames with a self-counting length prefix: VehMSG for op-41
 * units, LastPosmsg for op-45 last positions and GPSmsg for ops 131 and 231. It also checks
 * Vehicle's icon choice by driver_id.
 */
package com.quabevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Live tab's records: units (41), last positions (45), one GPS/poll position (131/231), icons by driver_id. */
@RunWith(RobolectricTestRunner.class)
public class LiveRecordsTest {

	/**
	 * Same length prefix as the other tests: for body "#0.0#41#X#" (10 characters), d becomes 2
	 * and the frame starts "#13".
	 */
	private static TCPmsg msg(int op, String payload) {
		String body = "#0.0#" + op + "#" + payload + "#";
		int d = 1;
		while (String.valueOf(1 + d + body.length()).length() != d)
			d++;
		return new TCPmsg(("#" + (1 + d + body.length()) + body).toCharArray());
	}

	@Test
	public void unitRecordsNeedEightFieldsAndOnlyStatusOneIsOn() {
		// "Short" has four fields and "x" is not a number, so both are dropped. A last field of 1
		// gives status true and 0 gives false.
		VehMSG m = new VehMSG(msg(41, "11&1001&0&Ambulance 1&0&78&0&1;12&1002&0&Short;x&1003&0&Bad&0&1&0&1;14&1004&0&John&0&2&0&0;"));
		assertEquals(2, m.vehList.size());
		Vehicle a = m.vehList.get(0), b = m.vehList.get(1);
		assertEquals(11, a.sc_id);
		assertEquals("1001", a.imei);
		assertEquals("Ambulance 1", a.name);
		assertEquals(78, a.driver_id);
		assertTrue(a.status);
		assertEquals(14, b.sc_id);
		assertFalse(b.status);
	}

	@Test
	public void positionRecordsNeedSixFieldsAndStatusZeroIsOn() {
		// "1002&1" is too short and is skipped. Here the fifth field is inverted: 0 makes isON
		// true and 1 makes it false.
		LastPosmsg m = new LastPosmsg(msg(45, "1001&44.4&26.1&60&0&1796112300;1002&1;1003&44.5&26.2&0&1&1796115900;"));
		assertEquals(2, m.PosList.size());
		LastPos p = m.PosList.get(0);
		assertEquals(1001, p.imei);
		assertEquals(44.4, p.lat, 0);
		assertEquals(26.1, p.lng, 0);
		assertEquals(60, p.speed);
		assertEquals(1796112300L, p.timeGMT);
		assertTrue(p.isON);
		assertFalse(m.PosList.get(1).isON);

		// Only the first record is read; the 1003 record after it is ignored.
		LastPos g = new GPSmsg(msg(131, "1002&44.5&26.2&33&0&1796115900;1003&1&2&3&0&4;")).gpsValue;
		assertEquals(1002, g.imei);
		assertEquals(44.5, g.lat, 0);
		assertEquals(26.2, g.lng, 0);
		assertEquals(33, g.speed);
		assertEquals(1796115900L, g.timeGMT);
		assertTrue(g.isON);
		assertEquals("no ';' needed", 1004, new GPSmsg(msg(231, "1004&1&2&3&1&4")).gpsValue.imei);
		assertEquals("a short record gives imei 0", 0, new GPSmsg(msg(131, "1004&1&2")).gpsValue.imei);
	}

	@Test
	public void iconsFollowTheDriverIdAndUnknownOnesArePeopleBlue() {
		// Each case lists a driver id, the expected small icon and the expected large icon. Id 7
		// is not matched and gets peopleblue for both.
		int[][] cases = {{2, R.drawable.peoplegreen, R.drawable.peoplegreen_large}, {78, R.drawable.ambulance, R.drawable.ambulance_large},
				{105, R.drawable.police, R.drawable.police_large}, {7, R.drawable.peopleblue, R.drawable.peopleblue}};
		for (int[] c : cases) {
			// The driver id goes in as the fifth constructor argument, which is where getSmallIcon
			// and getLargeIcon take it from.
			Vehicle v = new Vehicle(1, "1", 0, "v", c[0], 0, 0, 0);
			assertEquals("driver " + c[0], c[1], v.getSmallIcon());
			assertEquals("driver " + c[0], c[2], v.getLargeIcon());
		}
	}
}
