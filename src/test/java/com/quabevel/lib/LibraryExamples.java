/*
 * Uses each library part once and prints what it gives, asserting nothing. It writes an SMS, a
 * recording and contacts parsed from CONFIG into the database. It parses the same XML and
 * downloads it from a loopback HTTP server. It round-trips a line through TEA, carries a JSON
 * Position through a Parcel, and runs the two pad parsers. Only an exception makes a run fail.
 */
package com.quabevel.lib;

import android.os.Environment;
import android.os.Parcel;

import com.quabevel.database.DatabaseCommunication;
import com.quabevel.libpad.PadRecording;
import com.quabevel.libpad.PadTextMessage;
import com.quabevel.services.TEA;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The library parts' examples: the local database, the radio configuration XML, TEA, Position and
 * the pad message parsers, each used once as a caller would, printing what it did.
 * Not a test: run it with mvn -q test -Dtest=LibraryExamples -Dsurefire.failIfNoSpecifiedTests=false (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExamples {

	/**
	 * Two contacts, a radio id and ip, and one zone with two channels; both database and
	 * radioConfigXml parse it.
	 */
	static final String CONFIG = "<configuration>"
			+ "<contact name=\"UNIT101\" type=\"Private Call\" id=\"101\" mode=\"Digital\"/>"
			+ "<contact name=\"Call2\" type=\"Group Call\" id=\"2\" mode=\"Digital\"/>"
			+ "<radio-id>7</radio-id><radio-ip>127.0.0.1</radio-ip>"
			+ "<zone id=\"1\" name=\"Zone1\"><channel id=\"11\" name=\"Ch1\"/><channel id=\"12\" name=\"Ch2\"/></zone>"
			+ "</configuration>";

	@Test
	public void database() {
		// Opened here and closed at the end of the method, since no tearDown does it in this
		// class.
		DatabaseCommunication db = new DatabaseCommunication(RuntimeEnvironment.getApplication());
		db.openConnection();
		db.insertSMS(new SMS(0, 1, 1700000000, "hello base", 0, 101));
		System.out.println("database SMS: " + db.getAllSMS());
		Recording r = new Recording();
		r.sourceRadioID = 101; r.destinationRadioID = 2; r.date = 1700000000; r.duration = 12; r.filename = "call.wav"; r.type = 2;
		db.insertRecording(r);
		Recording last = db.getLastRecording();
		System.out.println("database Recordings: " + last.sourceRadioID + " to " + last.destinationRadioID + ", " + last.filename);
		// The contacts table is created before the contacts parsed from the XML are written into
		// it.
		ConfigFile config = new XMLParser().parseXML(new ByteArrayInputStream(CONFIG.getBytes()));
		db.createContactsTable();
		db.writeConfigFileContacts(config.contacts);
		System.out.println("database contacts: " + db.getAllContacts(true));
		db.closeConnection();
	}

	@Test
	public void radioConfigXml() throws Exception {
		ConfigFile config = new XMLParser().parseXML(new ByteArrayInputStream(CONFIG.getBytes()));
		System.out.println("parsed: " + config.contacts + ", radio " + config.radio + ", " + config.zones + " " + config.zones.get(0).channelList);

		// Port 0 lets the system choose a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/radio.xml", ex -> {
			// CONFIG.length() counts characters, and that equals the byte count only because the
			// XML is all ASCII.
			ex.sendResponseHeaders(200, CONFIG.length());
			try (OutputStream out = ex.getResponseBody()) { out.write(CONFIG.getBytes()); }
		});
		server.start();
		// Creates the external storage directory before the download and the listing of .xml files
		// under it.
		Environment.getExternalStorageDirectory().mkdirs();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.xml";
		System.out.println("download " + url + ": " + new XMLParser().downloadXMLFile(url));
		server.stop(0);
		System.out.println(".xml files under external storage: " + new XMLParser().getXMLPath());
	}

	@Test
	public void tea() throws Exception {
		String line = "#0#1.2#24#hello base#";
		// encrypt takes a String and decrypt returns bytes, so the result is decoded as UTF-8 to
		// print it.
		byte[] cipher = TEA.encrypt(line);
		System.out.println("TEA: " + line + " -> " + cipher.length + " bytes -> " + new String(TEA.decrypt(cipher), "UTF-8"));
	}

	@Test
	public void position() {
		Position p = new Position("{\"latitude\":45.5,\"longitude\":25.25,\"speed\":12.5,\"address\":\"Main St\",\"positionTime\":\"January 5, 2020 22:10:00\"}");
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		// Writing leaves the parcel's position at the end of the data, so it is reset to 0 before
		// createFromParcel reads from the start.
		parcel.setDataPosition(0);
		Position back = Position.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		System.out.println("Position from JSON, through a Parcel: " + back);
		System.out.println("toJson: " + back.toJson());
	}

	@Test
	public void padParsers() {
		// Each parser takes a '#'-delimited, '/'-separated line and returns a list; only its first
		// entry is used.
		PadTextMessage m = PadTextMessage.parseTCPMsg("#12/3/101/hello there/1700000000/1/2#").get(0);
		System.out.println("PadTextMessage: " + m + " outgoing " + m.isOutgoing + " status " + m.status);
		PadRecording r = PadRecording.parseTCPMsg("#5/3/101/102/2/0/1700000000/42#").get(0);
		System.out.println("PadRecording: " + r.dbID + " radio " + r.radioID + " from " + r.initRadioID + ", " + r.duration + " s");
	}
}
