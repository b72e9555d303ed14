/*
 * Checks XMLParser three ways. parseXML reads a configuration stream into a ConfigFile of
 * contacts, radio and zones. getXMLPath walks external storage for .xml files. downloadXMLFile
 * fetches a URL into radioConfigFile.xml, served by a JDK HttpServer on loopback.
 */
package com.quabevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** XMLParser's jobs: a radio configuration read into ConfigFile, .xml files found, a config file downloaded. */
@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

	/**
	 * Holds two digital contacts, one written "Digital" and one "digital", and a second zone that
	 * has no channels.
	 */
	static final String CONFIG = "<?xml version=\"1.0\"?>\n<configuration>\n<contacts>\n"
			+ "<contact name=\"UNIT101\" type=\"Private Call\" id=\"101\" mode=\"Digital\"/>\n"
			+ "<contact name=\"Call2\" type=\"Group Call\" id=\"2\" mode=\"digital\"/>\n"
			+ "</contacts>\n<radio-id>7</radio-id>\n<radio-ip>127.0.0.1</radio-ip>\n<zones>\n"
			+ "<zone id=\"1\" name=\"Zone1\"><channel id=\"11\" name=\"Ch1\"/><channel id=\"12\" name=\"Ch2\"/></zone>\n"
			+ "<zone id=\"2\" name=\"Zone2\"/>\n</zones>\n</configuration>\n";

	/**
	 * Feeds the XML to the parser as a UTF-8 byte stream.
	 */
	static ConfigFile parse(String xml) {
		return new XMLParser().parseXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void parseReadsContactsRadioAndZonesWithChannels() {
		ConfigFile c = parse(CONFIG);
		// "Private Call" maps to contactType 1 and "Group Call" to 2; the lower-case "digital"
		// mode is accepted too.
		assertEquals("[id: 101 | name: UNIT101 | contactType: 1, id: 2 | name: Call2 | contactType: 2]", c.contacts.toString());
		assertEquals("id: 7 | ip: 127.0.0.1", c.radio.toString());
		// zoneDbID repeats the zone's id attribute. A zone without channels gets one placeholder
		// channel with ids 0 and the name N/A.
		assertEquals("[zoneDbID: 1 |zoneID: 1 | ZoneName: Zone1, zoneDbID: 2 |zoneID: 2 | ZoneName: Zone2] "
				+ "[dbID: 11 | id: 11 | chName: Ch1, dbID: 12 | id: 12 | chName: Ch2][dbID: 0 | id: 0 | chName: N/A]",
				c.zones + " " + c.zones.get(0).channelList + c.zones.get(1).channelList);
	}

	@Test
	public void parseKeepsDigitalPrivateAndGroupContactsAndStopsAtTheConfigurationEnd() {
		// Only A and E are kept: B has no mode, C is analog, D's type is neither call kind, and F
		// sits after the configuration end tag. E's unparseable id becomes 0.
		ConfigFile c = parse("<root><configuration>"
				+ "<contact name=\"A\" type=\"Private Call\" id=\"101\" mode=\"Digital\"/>"
				+ "<contact name=\"B\" type=\"Group Call\" id=\"2\"/>"              // no mode: skipped
				+ "<contact name=\"C\" type=\"Group Call\" id=\"3\" mode=\"Analog\"/>"
				+ "<contact name=\"D\" type=\"Dial\" id=\"4\" mode=\"Digital\"/>"
				+ "<contact name=\"E\" type=\"Group Call\" id=\"x\" mode=\"Digital\"/>" // bad id: 0
				+ "</configuration><contact name=\"F\" type=\"Group Call\" id=\"6\" mode=\"Digital\"/></root>");
		assertEquals("[id: 101 | name: A | contactType: 1, id: 0 | name: E | contactType: 2]", c.contacts.toString());
	}

	@Test
	public void getXMLPathFindsXmlFilesUnderExternalStorage() throws Exception {
		// Under Robolectric this resolves to a writable host directory, so real files can be
		// created.
		File root = Environment.getExternalStorageDirectory();
		new File(root, "sub").mkdirs();
		for (String name : new String[] {"a.xml", "sub/b.XML", "c.txt"})
			Files.writeString(new File(root, name).toPath(), CONFIG);
		// The result includes the subdirectory's b.XML, so the extension check ignores case and
		// the walk recurses; c.txt is left out. The order is not fixed, so the list is sorted
		// before comparing.
		List<String> paths = new XMLParser().getXMLPath();
		Collections.sort(paths);
		assertEquals("[" + root + "/a.xml, " + root + "/sub/b.XML]", paths.toString());
	}

	@Test
	public void downloadSavesTheFileAsRadioConfigFileAndDropsItOnFailure() throws Exception {
		// Port 0 lets the OS pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/radio.xml", ex -> { // other paths: 404
			// CONFIG.length() equals the byte count only because CONFIG is pure ASCII.
			ex.sendResponseHeaders(200, CONFIG.length());
			try (OutputStream out = ex.getResponseBody()) { out.write(CONFIG.getBytes(StandardCharsets.UTF_8)); }
		});
		server.start();
		try {
			File file = new File(Environment.getExternalStorageDirectory(), "radioConfigFile.xml");
			file.getParentFile().mkdirs();
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			assertTrue(new XMLParser().downloadXMLFile(url + "/radio.xml"));
			assertEquals(CONFIG, Files.readString(file.toPath()));
			// A 404 makes the call return false, and the file saved by the previous call no longer
			// exists afterwards.
			assertFalse(new XMLParser().downloadXMLFile(url + "/missing.xml"));
			assertFalse(file.exists());
		} finally {
			// Stops the server with no grace period, even when an assertion has failed.
			server.stop(0);
		}
	}
}
