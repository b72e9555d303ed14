/*
 * Exercises DatabaseCommunication on the Robolectric application. One test writes an SMS, a
 * recording, contacts and a zone with channels, then reads each back. One checks what the first
 * reads of the contacts and zones tables return. One checks the newest-message-per-unit query.
 * Each test calls openConnection itself, and tearDown closes the connection after every test.
 */
package com.quabevel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quabevel.lib.Contact;
import com.quabevel.lib.Recording;
import com.quabevel.lib.SMS;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** DatabaseCommunication's job on the helper's database: each table written and read back. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseCommunicationTest {

	/**
	 * Each test method gets its own instance, because JUnit creates the test class anew for every
	 * method.
	 */
	private final DatabaseCommunication db = new DatabaseCommunication(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		db.closeConnection();
	}

	/**
	 * Puts the arguments into the order the SMS constructor takes them, with the sender last. The
	 * leading 0 and 1 are the same for every message; in the first test the row reads back with
	 * idx 1 and status 1, not the 0 passed in.
	 */
	private static SMS sms(int time, long from, long to, String text) {
		return new SMS(0, 1, time, text, to, from);
	}

	@Test
	public void writesAndReadsBackMessagesRecordingsContactsAndZones() {
		db.openConnection();
		assertTrue(db.isOpen());
		assertEquals(5, db.getAllVehicle().size()); // the table is empty: the five demo units

		assertTrue(db.insertSMS(sms(1000, 101, 0, "hello")));
		SMS s = db.getAllSMS().get(0);
		// Joining the fields into one string lets a single assert show every field when it fails.
		assertEquals("1|1000|101|0|hello|1", s.idx + "|" + s.timeGMT + "|" + s.sc_id_sour + "|" + s.sc_id_dest + "|" + s.mess + "|" + s.status);

		Recording r = new Recording();
		r.sourceRadioID = 101; r.destinationRadioID = 1; r.date = 2000; r.duration = 7; r.filename = "a.wav"; r.type = 2;
		// The ID that insertRecording returns is kept on r so that the expected string can include
		// it.
		r.ID = db.insertRecording(r);
		Recording back = db.getLastRecording();
		assertEquals(r.ID + "|101|1|2000|7|a.wav|2", back.ID + "|" + back.sourceRadioID + "|" + back.destinationRadioID + "|"
				+ back.date + "|" + back.duration + "|" + back.filename + "|" + back.type);
		assertEquals(1, db.getAllRecordings().size());
		assertTrue(db.removeRecording(r));
		// Once the only recording is removed, getLastRecording returns null rather than an empty
		// object.
		assertNull(db.getLastRecording());

		db.createContactsTable();
		ArrayList<Contact> contacts = new ArrayList<>();
		contacts.add(new Contact(101, "UNIT101", 1, 1, 1));
		contacts.add(new Contact(2, "Call2", 2, 1, 1));
		db.writeConfigFileContacts(contacts);
		db.insertContact(new Contact(7, "Call7", 2, 1, 1));
		// Contacts from both write paths come back ordered 2, 7, 101, not in the order they were
		// written.
		assertEquals("[id: 2 | name: Call2 | contactType: 2, id: 7 | name: Call7 | contactType: 2, id: 101 | name: UNIT101 | contactType: 1]",
				db.getAllContacts(true).toString());

		db.createZoneChannelTable();
		Zone z = new Zone();
		z.id = 3; z.ZoneName = "Zone3";
		z.channelList.add(new Channel(0, 5, "Ch5"));
		z.channelList.add(new Channel(0, 6, "Ch6"));
		ArrayList<Zone> zones = new ArrayList<>();
		zones.add(z);
		db.writeConfigFileZonesAndChannels(zones);
		List<Zone> read = db.getAllZones(true);
		assertEquals(1, read.size());
		assertEquals("Zone3 3 [Ch5 5, Ch6 6]", read.get(0).ZoneName + " " + read.get(0).id + " " + names(read.get(0).channelList));
	}

	/**
	 * Turns channels into "name id" strings and sorts them, so the zone's two channels compare as
	 * "[Ch5 5, Ch6 6]" whatever order the rows come in.
	 */
	private static String names(List<Channel> channels) {
		List<String> l = new ArrayList<>();
		for (Channel c : channels)
			l.add(c.chName + " " + c.id);
		Collections.sort(l); // rows of one zone come in no set order
		return l.toString();
	}

	@Test
	public void newContactsAndZonesTablesAreFilledWithTheSampleOrDmoSet() {
		db.openConnection();
		assertEquals(0, db.getAllContacts(false).size()); // the first call creates and fills the table
		assertEquals(7, db.getAllContacts(false).size());
		// Like the contacts table, the zones table reads back empty on the first call, and the
		// second call returns the filled set.
		assertEquals(0, db.getAllZones(true).size());
		List<Zone> zones = db.getAllZones(true);
		// Zone2's channels have ids 1 and 2 even though their names carry 5 and 6.
		assertEquals("Zone2 [Ch5[Z2] 1, Ch6[Z2] 2]", zones.get(1).ZoneName + " " + names(zones.get(1).channelList));
	}

	@Test
	public void lastMessagesGiveTheNewestPerUnitOldestFirst() {
		db.openConnection();
		db.insertSMS(sms(300, 101, 0, "a"));
		db.insertSMS(sms(100, 0, 102, "b"));
		db.insertSMS(sms(200, 102, 0, "c"));
		db.insertSMS(sms(50, 101, 0, "d"));
		List<String> last = new ArrayList<>();
		for (SMS s : db.getAllLastSMS())
			last.add(s.mess);
		// Unit 101 has messages at times 300 ("a") and 50 ("d"), so its newest is "a". Unit 102
		// has 100 ("b", sent to it) and 200 ("c", from it), so its newest is "c". Oldest first,
		// that gives c, then a.
		assertEquals("[c, a]", last.toString());
		// Unit 102's messages count in both directions: "b" sent to it and "c" from it.
		assertEquals(2, db.getSMS_4Imei(102).size());
	}
}
