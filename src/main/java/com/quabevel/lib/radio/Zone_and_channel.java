/*
 * Carries gateway ids with a zone number and a channel number, all starting at zero.
 */
package com.quabevel.lib.radio;

public class Zone_and_channel {
	
	public int gwID=0;
	public int rgwID=0;
	public int zoneNr=0;
	public int channelNr=0;
	
	
	public String toString(){
		return "gwID: "+gwID+" | rgwID: "+rgwID+" | zoneNr: "+zoneNr+" | mechannelNrss: "+channelNr;
	}
	
}
