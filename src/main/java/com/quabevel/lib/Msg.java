/*
 * Mutable text message record; the four-argument constructor sets sender, text, received time and
 * sequence ID, and leaves the other fields at Java defaults.
 */
package com.quabevel.lib;

import java.util.Date;

public class Msg {

	public Vehicle from;
	public String message;
	public Date received;
	public Date timeSent;
	public Date time;	
	public boolean sent;
	public boolean read;
	public String seqID; 
	public int type;
	public long id;
	public String subscriber;
	
	public Msg()
	{
		
	}
	public Msg(Vehicle from,String message,Date received,String SeqId)
	{
		this.message=message;
		this.from=from;
		this.received=received;	
		this.seqID=SeqId;
	}
}
