package com.quabevel.lib;

/**
 * One alarm of the alarm list (op 47). idx and type identify it in the acknowledge request,
 * sc_id is the unit, timeGMT is in seconds, ack is 1 once acknowledged and typestr is the text
 * shown for the type.
 */
public class Alarm {
	public int idx=0;
	public int type=0;
	public long sc_id=0;
	public String unitName="";
	/**
	 * Seconds since the epoch held in an int, because AlarmMSG reads it with Integer.parseInt.
	 */
	public int timeGMT=0;
	public int ack=0;
	public String typestr="";

	public String toString()
	{
		return "idx: "+idx+" | type: "+type+" | sc_id: "+sc_id+" | unitName: "+unitName
				+" | timeGMT: "+timeGMT+" | ack: "+ack+" | typestr: "+typestr;
	}
}
