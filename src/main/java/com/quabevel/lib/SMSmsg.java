package com.quabevel.lib;

import java.util.ArrayList;

public class SMSmsg extends TCPmsg{

	public static int count = 0;
	public ArrayList<SMS> smsList = new ArrayList<SMS>();
	
	public SMSmsg(TCPmsg pmsg) {
		super(pmsg);
		
		String tempArr  []= data.split(";");
		for(int i = 0; i < tempArr.length; i++) {
			String tmpData [] = tempArr[i].split("&");
			
			if(tmpData.length >= 7) {
				SMS tmpSMS = new SMS();
				String trace = "";
				try {
					// Each field that parses is stored before the next one is tried, and trace
					// keeps the last value that succeeded. A bad field therefore leaves the later
					// fields at their defaults.
					tmpSMS.idx = Integer.parseInt(tmpData[0]); trace=""+tmpSMS.idx;
					tmpSMS.status = Integer.parseInt(tmpData[1]); trace=""+tmpSMS.status;
					tmpSMS.timeGMT = Integer.parseInt(tmpData[2]); trace=""+tmpSMS.timeGMT;
					tmpSMS.mess = tmpData[3];
					tmpSMS.sc_id_sour = Long.parseLong(tmpData[4]); trace=""+tmpSMS.sc_id_sour;
					tmpSMS.sc_id_dest = Long.parseLong(tmpData[5]); trace=""+tmpSMS.sc_id_dest;
					tmpSMS.seq_idx = tmpData[6];
				} catch (Exception e) {
					SM.Exception("Exception in SMSmsg: "+e.toString()+" | "+trace);
				}
				// The record is added even when parsing throws, so the list can hold partly filled
				// entries. Segments with fewer than seven fields are dropped.
				smsList.add(tmpSMS);
			}
		}
		// The static count keeps growing across every instance and is never reset here.
		count += smsList.size();
	}

}
