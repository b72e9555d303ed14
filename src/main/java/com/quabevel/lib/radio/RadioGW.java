/*
 * Describes a radio gateway with its zones and the last selected zone and channel numbers, which
 * the two lookups turn into names.
 */
package com.quabevel.lib.radio;

import java.util.ArrayList;

public class RadioGW {
	
	public  int ID;
	public  int GW_ID;
	public  String IP;
	public  String IMEI;
	public  int lastZoneNr=0;
	public  int lastChannelNr=0;
	public boolean isOnline = false;
	
	public ArrayList<Zone> zoneList=new ArrayList<Zone>();
    

  
    public RadioGW(){
    }
    
    public String toString(){
    	return "ID: "+ID+" | GW_ID: "+GW_ID+" | IP: "+IP+" | IMEI: "+IMEI;
    }

    /**
     * Scans zones whose id equals lastZoneNr and returns the first channel with id lastChannelNr.
     * If no zone and channel match, it returns an empty string.
     */
    public String getChannelName() {
		for (Zone currZone : zoneList) {
			if (currZone.id == lastZoneNr) {
				for (Channel currChannel : currZone.channelList) {
					if (currChannel.id == lastChannelNr) {
						return currChannel.chName;
					}
				}
			}
		}
		return "";
	}

    public String getZoneName() {
		for (Zone currZone : zoneList) {
			if (currZone.id == lastZoneNr) {
				return currZone.ZoneName;
			}
		}
		return "";
    }
}
