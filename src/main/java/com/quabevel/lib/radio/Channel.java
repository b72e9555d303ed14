/*
 * Plain holder for one radio channel: a database key, a channel number that RadioGW matches on,
 * and a display name.
 */
package com.quabevel.lib.radio;

public class Channel {
	public int dbID;
	public int id;
	public String chName;
	
	public Channel(){
		
	}
	
	
	public Channel(int dbID, int id, String chName){
		this.dbID=dbID;
		this.id=id;
		this.chName=chName;
	}

	
	public String toString(){
		return "dbID: "+dbID+" | id: "+id+" | chName: "+chName;
	}
	
}
