/*
 * Turns the data payload of an already-parsed TCPmsg into SMS records, splitting records on ';'
 * and fields on '&' and dropping any record with fewer than seven fields; the static count sums
 * records kept by every instance built so far.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class SMSmsg extends TCPmsg{

	public static int count = 0;
	public ArrayList<SMS> smsList = new ArrayList<SMS>();
	
	public SMSmsg(TCPmsg pmsg) {
		super(pmsg);
		
		String smsArray  []= data.split(";");
		for(int i = 0; i < smsArray.length; i++) {
			String fieldArray [] = smsArray[i].split("&");
			
			if(fieldArray.length >= 7) {
				SMS sms = new SMS();
				String trace = "";
				try {
					sms.idx = Integer.parseInt(fieldArray[0]); trace=""+sms.idx;
					sms.status = Integer.parseInt(fieldArray[1]); trace=""+sms.status;
					sms.timeGMT = Integer.parseInt(fieldArray[2]); trace=""+sms.timeGMT;
					sms.mess = fieldArray[3];
					sms.sc_id_sour = Long.parseLong(fieldArray[4]); trace=""+sms.sc_id_sour;
					sms.sc_id_dest = Long.parseLong(fieldArray[5]); trace=""+sms.sc_id_dest;
					sms.seq_idx = fieldArray[6];
				} catch (Exception e) {
					SM.Exception("Exception in SMSmsg: "+e.toString()+" | "+trace);
				}
				// Added even after a parse failure, so a record starting "5&x&" keeps idx 5 and
				// defaults for status and every later field.
				smsList.add(sms);
			}
		}
		count += smsList.size();
	}

}
