/*
 * Gateway status snapshot; incCall starts as an empty IncCall, so it is not null unless
 * reassigned.
 */
package com.quabevel.lib.radio;

public class RadioStatus {
	public int gwID=0;
	public int rgwID=0;
	public int status =0;
	
	public IncCall incCall = new IncCall();
	
	public String toString(){
		return "gwID: "+gwID+" | rgwID: "+rgwID+" | status: "+status;
	}
}
