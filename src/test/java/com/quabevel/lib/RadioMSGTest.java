/*
 * Checks how RadioMSG parses op-50 frames and how IncCall turns codes into text. Each test builds
 * a frame with radio(), whose inner text is a leading code, '#', then a payload. RadioMSG fills
 * the field for that code (RadioGWList, zac, rStatus, suStatus, emerg or incCall), and the test
 * reads it back. RadioGW's name lookups use the gateway's lastZoneNr and lastChannelNr, which the
 * test sets by hand.
 */
package com.quabevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.RadioGW;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the Radio tab rests on: RadioMSG's formats, RadioGW's name lookups, IncCall's strings. */
@RunWith(RobolectricTestRunner.class)
public class RadioMSGTest {

	/** Radio message 50 with the given "inner#payload". */
	private static RadioMSG radio(String inner) {
		// Frame body with key 0.0 and op 50; the leading length is added by the loop below.
		String body = "#0.0#50#" + inner + "#";
		// Finds the digit count d at which the total length 1 + d + body length has exactly d
		// digits. For inner "230#3/1" the body is 16 chars: d=1 gives 18, which has two digits, so
		// that fails; d=2 gives 19, which matches, and the frame is "#19#0.0#50#230#3/1#", 19
		// chars long.
		for (int d = 1; ; d++) {
			String t = Integer.toString(body.length() + 1 + d);
			if (t.length() == d)
				return new RadioMSG(new TCPmsg(("#" + t + body).toCharArray()));
		}
	}

	@Test
	public void gatewayListKeepsZonesAndChannelsAndLooksUpTheCurrentNames() {
		// Entries are split by ';', fields by '&', zones by '@', zone parts by ':', channels by
		// ',' and channel parts by '/'. The two-field "short&record" entry yields no gateway, so
		// only two remain.
		RadioMSG m = radio("200#1&10&900001&127.0.0.1&1:1:Zone 1:2/1/Ch A,3/2/Ch B@4:2:Zone 2:5/1/Ch C;short&record;2&20&900002&127.0.0.2&7:1:North:8/1/Dispatch;");
		assertEquals(2, m.RadioGWList.size());
		RadioGW g = m.RadioGWList.get(0);
		assertEquals("1 10 900001 127.0.0.1", g.ID + " " + g.GW_ID + " " + g.IMEI + " " + g.IP);
		assertEquals(2, g.zoneList.size());
		// Zone parts are dbID:id:name, so "4:2:Zone 2" has dbID 4 and id 2.
		assertEquals("4 2 Zone 2", g.zoneList.get(1).dbID + " " + g.zoneList.get(1).id + " " + g.zoneList.get(1).ZoneName);
		// Channel parts are dbID/id/name; "3/2/Ch B" is the second channel of zone 1.
		assertEquals("3 2 Ch B", g.zoneList.get(0).channelList.get(1).dbID + " " + g.zoneList.get(0).channelList.get(1).id + " " + g.zoneList.get(0).channelList.get(1).chName);
		assertEquals("", g.getZoneName());                 // lastZoneNr 0 names no zone
		g.lastZoneNr = 1;
		g.lastChannelNr = 2;
		// Lookups match the zone id and channel id, not dbID: zone id 1 is "Zone 1", and channel
		// id 2 in it is "Ch B".
		assertEquals("Zone 1 Ch B", g.getZoneName() + " " + g.getChannelName());
		g.lastZoneNr = 2;                                  // channel id 2 is not in zone 2
		// The channel name comes back empty when it is missing, so the concatenation equals the
		// zone name alone.
		assertEquals("Zone 2", g.getZoneName() + g.getChannelName());
		assertEquals("127.0.0.2", m.RadioGWList.get(1).IP);
	}

	@Test
	public void stateRepliesGiveZoneChannelStatusUnitAndEmergency() {
		RadioMSG zc = radio("204#10/1&2/3");
		// The payload is gwID/rgwID & zoneNr/channelNr.
		assertEquals("10 1 2 3", zc.zac.gwID + " " + zc.zac.rgwID + " " + zc.zac.zoneNr + " " + zc.zac.channelNr);
		RadioMSG st = radio("199#20/2&1");
		assertEquals("20 2 1", st.rStatus.gwID + " " + st.rStatus.rgwID + " " + st.rStatus.status);
		RadioMSG call = radio("199#2&103&1001&5&7");         // 4 or 5 fields: a call in progress, status online
		assertEquals(1, call.rStatus.status);
		IncCall c = call.rStatus.incCall;
		// In this form 1001 fills both Imei and callerID, and 5 fills both groupId and callDestID.
		assertEquals("2 103 1001 1001 5 5 7", c.callStatus + " " + c.callType + " " + c.Imei + " " + c.callerID + " " + c.groupId + " " + c.callDestID + " " + c.userID);
		RadioMSG unit = radio("250#1004&0");
		assertEquals("1004 0", unit.suStatus.imei + " " + unit.suStatus.status);
		RadioMSG em = radio("230#3/1");
		assertEquals("3 1", em.emerg.function + " " + em.emerg.status);
		// An emergency reply leaves incCall null; only emerg is filled.
		assertNull(em.incCall);
	}

	@Test
	public void callMessagesAndTheirStrings() {
		// The fields are gwID/rgwID/Imei, then callStatus, callType, groupId and userID joined by
		// '&'.
		IncCall c = radio("126#10/1/1002&1&102&0&7").incCall;
		assertEquals("126 10 1 1002 1 102 0 7", c.opCode + " " + c.gwID + " " + c.rgwID + " " + c.Imei + " " + c.callStatus + " " + c.callType + " " + c.groupId + " " + c.userID);
		c = radio("125#20/2/5&0&103").incCall;              // missing fields keep their defaults
		assertEquals("125 20 2 5 0 103 0 0", c.opCode + " " + c.gwID + " " + c.rgwID + " " + c.Imei + " " + c.callStatus + " " + c.callType + " " + c.groupId + " " + c.userID);
		c = radio("171#2/3").incCall;
		// For code 171, the two slash fields are callType, then callStatus.
		assertEquals("171 2 3", c.opCode + " " + c.callType + " " + c.callStatus);
		c = radio("172#1/2/3/4").incCall;
		// For code 172, the mic fields are type, signal type, state and gain, in that order.
		assertEquals("172 1 2 3 4", c.opCode + " " + c.mic.mic_type + " " + c.mic.signal_type + " " + c.mic.mic_state + " " + c.mic.mic_gain);
		// Equal arguments give "my Android", a second argument of 0 gives "Portable", and any
		// other pair gives "other Android".
		assertEquals("my Android Portable other Android", IncCall.getCallInitiatorAsString(7, 7) + " "
				+ IncCall.getCallInitiatorAsString(7, 0) + " " + IncCall.getCallInitiatorAsString(7, 8));
		assertEquals("Initiated|Decoded|In Progress|Hangtime|Ended|unknown", IncCall.getCallStatusAsString(0) + "|" + IncCall.getCallStatusAsString(1) + "|"
				+ IncCall.getCallStatusAsString(2) + "|" + IncCall.getCallStatusAsString(3) + "|" + IncCall.getCallStatusAsString(4) + "|" + IncCall.getCallStatusAsString(5));
		// Unknown codes differ: call type 0 gives an empty string, while call status 5 gives
		// "unknown".
		assertEquals("Private Call|Group Call|All Call|", IncCall.getCallTypeAsString(1) + "|" + IncCall.getCallTypeAsString(2) + "|"
				+ IncCall.getCallTypeAsString(3) + "|" + IncCall.getCallTypeAsString(0));
	}
}
