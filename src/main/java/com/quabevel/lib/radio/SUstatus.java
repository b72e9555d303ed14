package com.quabevel.lib.radio;

/**
 * imei is a long, as the Imei in IncCall.
 */
public class SUstatus {
	public long imei;
	public int status;
	
	public String toString(){
		return "imei: "+imei+" | status: "+status;
	}
}
