/*
 * Builds a Vehicle list from a TCPmsg payload, splitting records on ';' and fields on '&'; a
 * record is skipped if it has fewer than eight fields or if field 0, 5 or 7 is not a number.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class VehMSG extends TCPmsg {
	
	public ArrayList<Vehicle> vehList=new ArrayList<Vehicle>();
	
	public VehMSG(TCPmsg m) {
		super(m);
		
		String date4parsing = this.data;

		SM.Debug("date4parsing:"+date4parsing);
		String tempArr []= date4parsing.split(";");
        
		SM.Debug("tempArr.length:"+tempArr.length);
        for (int i=0; i < tempArr.length; i++) {
        	
                String tmp[] = tempArr[i].split("&");
                if (tmp.length >= 8) {
                	try {
                		// Field 5 feeds both lp and driver_id, so it also picks the icon; route,
                		// interval and stolen values are all passed as zero.
                		Vehicle tmpVehValue = new Vehicle(Integer.parseInt(tmp[0]), tmp[1],Integer.parseInt(tmp[5]),tmp[3],Integer.parseInt(tmp[5]),0,0,0);
                		tmpVehValue.status=(Integer.parseInt(tmp[7])==1)?true:false; 
                		vehList.add(tmpVehValue);
                	} catch (NumberFormatException e) {
                		SM.Exception("Exception in VehMSG: " + e.toString());
                	}
                }
        }
        SM.Debug("vehList vehList:"+vehList.size());
        
	}

}
