/*
 * Holds the fields of one incoming call report and provides static helpers that turn call codes
 * into display labels.
 */
package com.quabevel.lib.radio;

import com.quabevel.lib.Mic;

public class IncCall {
	public int callType;
	public long Imei;
	public int groupId;
	public int callStatus;
	public int userID;
	public int gwID;
	public int rgwID;
	public int opCode;
	
	public Mic mic=null;
	public long callerID=0;
	public long callDestID=0;
	
	public IncCall(){
	}
	
		
	public String toString(){
		return " Imei: "+Imei+" | opCode: "+opCode+" | callStatus: "+callStatus+" | callType: "+callType+" | groupId: "+groupId+" | userID: "+userID;
	}

	/**
	 * The int userId is widened to long before the comparison, and the imei check runs first: imei
	 * 0 with userId 0 gives my Android, not Portable.
	 */
	public static String getCallInitiatorAsString(long imei, int userId) {
		if (userId == imei) {
			return "my Android";
		}

		if (userId == 0) {
			return "Portable";
		}

		return "other Android";
	}

	public static String getCallStatusAsString(int callStatus) {
		switch (callStatus) {
			case 0: return "Initiated";
			case 1: return "Decoded";
			case 2: return "In Progress";
			case 3: return "Hangtime";
			case 4: return "Ended";
		}
		return "unknown";
	}

	public static String getCallTypeAsString(int callType) {
		switch (callType) {
			case 1: return "Private Call";
			case 2: return "Group Call";
			case 3: return "All Call";
		}
		// Codes outside 1 to 3, such as 0, map to an empty string, while the status helper returns
		// unknown for such codes.
		return "";
	}
}
