package com.quabevel.lib;

/**
 * One history position. HistPosmsg fills lat, lng, speed, timeGMT (seconds) and Address from
 * the reply, and heading (0 to 315 in 45 degree steps) from the position before it.
 */
public class HistPos {
	/**
	 * The 0.0 defaults look the same as a real position at 0,0.
	 */
	public double lat=0.0;
	public double lng=0.0;
	public int speed=0;
	public long timeGMT=0;
	public String Address="";
	public int heading=0;

	public String toString()
	{
		return "LAT: "+lat+" | LNG: "+lng+" | speed: "+speed+" | timeGMT: "+timeGMT
				+" | Address: "+Address+" | heading: "+heading;
	}
}
