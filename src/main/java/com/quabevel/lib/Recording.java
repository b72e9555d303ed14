/*
 * One recording entry. RecordMSG fills the first seven fields, and toString prints only those
 * seven, not the source, destination, date, duration or filename fields.
 */
package com.quabevel.lib;

public class Recording {
	
	public long ID;	
	public int startGMT;
	public int endGMT;
	public int gwID;
	public int radioGWID;
	public int subID;
	public int typeID;
	
	
	public long sourceRadioID;
	public long destinationRadioID;
	public int type;
	public long date;
	public int duration;
	public String filename;
	public String NameForDisplay="";
	
	public String toString()
	{
		return "ID: "+ID + " | start: "+startGMT+" | end: "+endGMT+" | gwID: "+gwID+
				" | radioGWID: "+radioGWID+" | subID: "+subID+" | typeID: "+typeID ;
	}					

}
