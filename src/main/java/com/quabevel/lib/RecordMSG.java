/*
 * Parses a recordings-list reply: records are split by ';' and fields by '&', and fill the seven
 * leading Recording fields in order. Records with fewer than seven fields are skipped, and a
 * malformed number throws out of the constructor.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class RecordMSG extends TCPmsg{
	
	public ArrayList<Recording> recordList;
	/**
	 * Static, so it totals recordings across every RecordMSG built in the process.
	 */
	public static int count=0;
	
	public RecordMSG(TCPmsg msg)
	{
		super(msg);
		recordList = new ArrayList<Recording>();
		
		String[] recordArray= data.split(";");
		for(int i=0; i<recordArray.length; i++)
		{				
			String[] dbArray=recordArray[i].split("&");
			if(dbArray.length<7)
				continue;				
			Recording record=new Recording();
			record.ID=Long.parseLong(dbArray[0]);
			record.startGMT=Integer.parseInt(dbArray[1]);
			record.endGMT=Integer.parseInt(dbArray[2]);
			record.gwID=Integer.parseInt(dbArray[3]);
			record.radioGWID=Integer.parseInt(dbArray[4]);
			record.subID =Integer.parseInt(dbArray[5]);
			record.typeID=Integer.parseInt(dbArray[6]);
			recordList.add(record);				
		}
		count+=recordList.size();
		SM.Debug("alarmList size:"+recordList.size() + " total:"+ RecordMSG.count);
	}

}
