/*
 * Plain holder for one unit's last reported position, filled by LastPosmsg and printed field by
 * field by toString.
 */
package com.quabevel.lib;

public class LastPos {
	
	public long imei=0;
	public double lat=0.0;
	public double lng=0.0;
	public int speed=0;
	public long timeGMT=0;
	public String Address="";
	public boolean isON=false;
	
	public String toString()
	{
		return "imei: "+imei + " | LAT: "+lat+" | LNG: "+lng+" | speed: "+speed+
				" | timeGMT: "+timeGMT+" | Address: "+Address+" | isON: "+isON ;
	}
}
