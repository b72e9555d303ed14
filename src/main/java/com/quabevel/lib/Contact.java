package com.quabevel.lib;

/**
 * A radio contact. contactType: 1 private call, 2 group call, 3 all call, 4 manual dial.
 */
public class Contact {
	public long id;
	public String name;
	public int contactType;

	/**
	 * An empty contact with id 0 and a blank name. Its type 0 is none of the four contact types.
	 */
	public Contact() {
		id = 0;
		name = "";
		contactType = 0;
	}

	/**
	 * The last two arguments are taken for the callers' signature only (XMLParser passes 1, 1 for
	 * contacts read from a radio configuration file, TitledComboBox 0, 0 for its own entries); no
	 * code reads them, so they are not kept.
	 */
	public Contact(long id, String name, int contactType, int unused1, int unused2) {
		this.id = id;
		this.name = name;
		this.contactType = contactType;
	}

	/**
	 * Lists the three kept fields. The two unused constructor arguments never show here.
	 */
	public String toString() {
		return "id: " + id + " | name: " + name + " | contactType: " + contactType;
	}
}
