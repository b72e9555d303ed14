package com.quabevel.lib;

import com.quabevel.lib.radio.Zone;

import java.util.ArrayList;

/**
 * What XMLParser reads from a radio configuration file: the private and group call contacts, the
 * radio's id and address, and the zones with their channels.
 */
public class ConfigFile {
	public ArrayList<Contact> contacts = new ArrayList<Contact>();
	/**
	 * All three fields start as new objects, so a caller sees empty values rather than null.
	 */
	public Radio radio = new Radio();
	public ArrayList<Zone> zones = new ArrayList<Zone>();
}
