package com.quabevel.lib.radio;

/**
 * imei is an int here, unlike the long Imei in IncCall.
 */
public class SUstatus {
	public int imei;
	public int status;
	
	public String toString(){
		return "imei: "+imei+" | status: "+status;
	}
}
