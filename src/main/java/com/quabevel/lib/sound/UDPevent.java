/*
 * Event for received bytes; only the first len bytes of data belong to the datagram.
 */
package com.quabevel.lib.sound;

import java.util.EventObject;

public class UDPevent extends EventObject {

	private byte[] data;
	private int len;
	  
	public UDPevent(Object source,byte[] data,int len) {
	   super(source);
	   this.data=data;
	   this.len=len;
	}
	public byte[] data() { return data; }
	public int len() { return len; }
}
