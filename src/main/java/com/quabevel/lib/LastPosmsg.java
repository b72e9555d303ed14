/*
 * Parses a last-positions reply: records are split by ';' and fields by '&' as imei, lat, lng,
 * speed, on/off flag and time. Records with fewer than six fields are skipped, and a bad number
 * throws out of the constructor.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class LastPosmsg extends TCPmsg {

	/**
	 * Static, so it sums positions across every LastPosmsg built in the process.
	 */
	public static int count=0;
	
	public ArrayList<LastPos> PosList;
	public LastPosmsg(TCPmsg msg)
	{
		super(msg);
		PosList= new ArrayList<LastPos>();
		String[] vehArray= data.split(";");
		for(int i=0; i<vehArray.length; i++)
		{
			String[] posArray=vehArray[i].split("&");
			if(posArray.length<6)
				continue;
			
			LastPos pos= new LastPos();
			pos.imei=Long.parseLong(posArray[0]);
			pos.lat=Double.parseDouble(posArray[1]);
			pos.lng=Double.parseDouble(posArray[2]);
			pos.speed=Integer.parseInt(posArray[3]);
			if(Integer.parseInt(posArray[4])==0){
				pos.isON=true;
			}
			else {
				pos.isON=false;
				
			}
			pos.timeGMT =Long.parseLong(posArray[5]);
			pos.Address="";
			PosList.add(pos);			
		}
		count+=PosList.size();
		SM.Debug("duda", "LastList size:"+PosList.size() + " total:"+ LastPosmsg.count);
	}

}
