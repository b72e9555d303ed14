package com.quabevel.lib;

import android.content.SharedPreferences;

import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.RadioGW;
import com.quabevel.lib.radio.RadioStatus;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.Zone_and_channel;
import com.quabevel.libpad.PadRecording;
import com.quabevel.libpad.PadTextMessage;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Application-wide state shared by the activities and services. "n/a" is the unset value of the
 * settings strings, and the lists start empty (never null) because they are cleared or sized
 * before anything assigns them.
 */
public class AppParams {

	/**
	 * Starts as SAFEDISPATCH through the theme field below.
	 */
	public enum Theme { SAFEDISPATCH, SAFENET, VISION, HYTERA }

	/**
	 * Why the tab host finished; put in the result Intent as the "result" extra.
	 */
	public enum ActivityResult { logout, exit, restart, tcpDown }

	public enum Tabs { live, history, message, radio, recordings, alarms, setup }

	public static Theme theme = Theme.SAFEDISPATCH;
	/**
	 * The tab that is current before any tab is chosen.
	 */
	public static Tabs crtTab = Tabs.live;

	/**
	 * The package-named preferences; set by loadSettings before it is read.
	 */
	public static SharedPreferences prefs;

	// settings, loaded from prefs by the login and setup screens
	public static String IP = "n/a";
	/**
	 * The port is kept as text, and "n/a" marks it unset, just as for the other settings strings.
	 */
	public static String PORT = "n/a";
	public static String USERNAME = "n/a";
	public static String PASSWORD = "n/a";
	public static String LANGUAGE = "en";
	/**
	 * The language in use until it is saved; null until the login screen copies LANGUAGE into it
	 * (TabLayoutActivity does the same when it finds it null).
	 */
	public static String LANGUAGETMP = null;
	/**
	 * The saved "ip#port" pair the stored login belongs to; "0#0" when none is saved.
	 */
	public static String DEFAULT = "0#0";
	public static String RADIOIP = "n/a";
	public static String SOURCE = "n/a";
	/**
	 * Part of the address of the Bluetooth headset that carries the PTT button; "n/a" matches none.
	 */
	public static String BluCom = "n/a";

	public static long USERID = 0;
	public static int RADIOID = 100;
	/**
	 * State of the PTT headset: 0 = not connected, 1 = connected (PTT released), 2 = PTT pressed.
	 */
	public static int BluCommState = 0;

	public static boolean DEMO = false;
	/**
	 * Route the audio to a connected Bluetooth headset.
	 */
	public static boolean TETHERSOUND = true;

	/**
	 * These lists are static and outlive every activity. The tests clear and refill them in place,
	 * so a reference taken earlier sees the new contents.
	 */
	public static ArrayList<User> allUsers = new ArrayList<User>();
	public static ArrayList<Contact> listContacts = new ArrayList<Contact>();
	public static ArrayList<PadRecording> listRecordings = new ArrayList<PadRecording>();
	/**
	 * Keyed by radio id. Hashtable rejects null keys and null values, so a message list must exist
	 * before it is put in.
	 */
	public static Hashtable<Long, ArrayList<PadTextMessage>> hashTextMessagesByRadioID = new Hashtable<Long, ArrayList<PadTextMessage>>();
	public static ArrayList<Zone> listZones = new ArrayList<Zone>();
	public static ArrayList<RadioGW> listRadios = new ArrayList<RadioGW>();
	public static ArrayList<Recording> recordings = new ArrayList<Recording>();

	/**
	 * Null until a radio reply selects them.
	 */
	public static Zone crtZone;
	/**
	 * Null until a radio reply sets it, like crtZone. Read it only after a null check.
	 */
	public static Zone_and_channel crtZoneAndChannel;

	// reset to new objects on logout
	public static Channel crtChannel = new Channel();
	/**
	 * Each starts as a fresh empty object, so these fields are non-null before the first reply
	 * arrives.
	 */
	public static Contact crtContact = new Contact();
	public static Emerg crtEmergencyState = new Emerg();
	public static IncCall crtIncCall = new IncCall();
	public static Radio crtRadio = new Radio();
	public static RadioStatus crtRadioStatus = new RadioStatus();
	public static PadTextMessage crtAckedTextMessage = new PadTextMessage();
	public static PadTextMessage crtReceivedTextMessage = new PadTextMessage();
	public static PadTextMessage crtSentTextMessage = new PadTextMessage();
	public static PadRecording crtRecording = new PadRecording();
}
