/*
 * Event carrying a received byte array and the count of valid bytes at its start.
 */
package com.quabevel.lib.sound;

import java.util.EventObject;

public class TCPaudioEvent extends EventObject {

	private byte[] data;
	private int len;
	  
	public TCPaudioEvent(Object source,byte[] data,int len) {
	   super(source);
	   this.data=data;
	   this.len=len;
	}
	public byte[] data() { return data; }
	public int len() { return len; }
}
