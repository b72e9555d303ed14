/*
 * Checks that AlarmMSG turns an op-47 frame's semicolon-separated records into Alarm objects. Only
 * records with all seven fields and a numeric idx are kept.
 */
package com.quabevel.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Op 47's records: idx&type&sc_id&unitName&timeGMT&ack&typestr; */
@RunWith(RobolectricTestRunner.class)
public class AlarmMSGTest {

	/**
	 * The length prefix counts its own digits, so t grows until the whole frame is t characters
	 * long. For body "#0.0#47#X#" (10 characters), t starts at 12, "#12" plus the body is 13
	 * characters, so t becomes 13.
	 */
	private static TCPmsg frame(String payload) {
		String body = "#0.0#47#" + payload + "#";
		int t = body.length() + 2;
		while (("#" + t + body).length() != t)
			t++;
		return new TCPmsg(("#" + t + body).toCharArray());
	}

	@Test
	public void readsFullRecordsAndSkipsShortOrBadOnes() {
		AlarmMSG m = new AlarmMSG(frame("1&135&11&Ambulance 1&1796112300&0&Speed;"
				+ "2&137&12&Police 7&1796114100&1;"            // six fields: skipped
				+ "x&138&14&John&1796117600&0&Emergency;"      // bad idx: skipped
				+ "3&138&14&John Smith&1796117600&1&Emergency;"));
		assertEquals(2, m.alarmList.size());
		Alarm a = m.alarmList.get(0);
		assertEquals(1, a.idx);
		assertEquals(135, a.type);
		assertEquals(11L, a.sc_id);
		assertEquals("Ambulance 1", a.unitName);
		assertEquals(1796112300, a.timeGMT);
		assertEquals(0, a.ack);
		assertEquals("Speed", a.typestr);
		assertEquals("John Smith", m.alarmList.get(1).unitName);
		assertEquals(1, m.alarmList.get(1).ack);
		assertEquals("Emergency", m.alarmList.get(1).typestr);
	}
}
