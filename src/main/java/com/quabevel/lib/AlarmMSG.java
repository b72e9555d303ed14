package com.quabevel.lib;

import java.util.ArrayList;

/**
 * The alarm list (op 47). Records end with ';' and hold seven '&'-separated fields:
 * idx&type&sc_id&unitName&timeGMT&ack&typestr; (timeGMT in seconds, ack 1 = acknowledged).
 */
public class AlarmMSG extends TCPmsg {

	public ArrayList<Alarm> alarmList;
	/**
	 * This count is static and never reset in this class, so it grows by each new list's size for
	 * as long as the process runs.
	 */
	public static int count=0;

	public AlarmMSG(TCPmsg msg)
	{
		super(msg);
		alarmList = new ArrayList<Alarm>();

		String[] alarmArray= data.split(";");
		for(int i=0; i<alarmArray.length; i++)
		{
			String[] fieldArray=alarmArray[i].split("&");
			// A short record, such as an empty one between two ';', is skipped without a log.
			// Fields after the seventh are ignored.
			if(fieldArray.length<7)
				continue;
			// A record with a bad number is skipped; the others are still read.
			try {
				Alarm alarm=new Alarm();
				alarm.idx=Integer.parseInt(fieldArray[0]);
				alarm.type=Integer.parseInt(fieldArray[1]);
				alarm.sc_id=Long.parseLong(fieldArray[2]);
				alarm.unitName=fieldArray[3];
				alarm.timeGMT=Integer.parseInt(fieldArray[4]);
				alarm.ack=Integer.parseInt(fieldArray[5]);
				alarm.typestr=fieldArray[6];
				alarmList.add(alarm);
			} catch (NumberFormatException e) {
				SM.Exception("Exception in AlarmMSG: " + e.toString());
			}
		}
		// Static count, summed across all AlarmMSG instances.
		count+=alarmList.size();
		SM.Debug("alarmList size:"+alarmList.size() + " total:"+ AlarmMSG.count);
	}

}
