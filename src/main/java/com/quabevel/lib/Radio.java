/*
 * Radio identifier and IP text; the no-argument constructor fills fixed defaults, with id 100.
 */
package com.quabevel.lib;

public class Radio {
	
	public int id;
	public String ip;
		
	public Radio() {
		super();
		this.id = 100;
		this.ip = "192.168.10.40";
	}
	
	public Radio(int id, String ip) {
		super();
		this.id = id;
		this.ip = ip;
	}
	
	public String toString() {
		return "id: " + id + " | ip: " + ip;
	}

}
