package com.quabevel.lib;

/**
 * Request and reply codes pair by adding 100 or 200, e.g. RADIO_STATUS_REQ 99 gets
 * RADIO_STATUS_REP 199, and CONNECTION_REQ 19 gets CONNECTION_REP 219.
 */
public class OperationCodes {

//login        
 	public static final int GetVehicles=2;
	public static final int GetRadiosList=3;
	
/* AVL commands */ 
	public static final int GetLastPositions=4;
	
	public static final int GetLastSMS=5;
	
	public static final int GetRecentSMSs=6;
	
	public static final int GetAlarms=9;
	
	public static final int SendAlarmAcknoledge=10;
	
	public static final int GetHistoryPositions=11;

/* Radio commands */
	public static final int RADIOID_CHANGED=888;
	public static final int BLUETOOTH_TETHER=901;
	
	/**
	 * PING and PONG form a request and answer pair on consecutive codes.
	 */
	public static final int PING=91;
	public static final int PONG=92;
	public static final int BRIDGE_RESET=98;  // reset server connection with radio

	public static final int RADIO_STATUS_REQ=99; // get the radio status - tm or emerg
	public static final int RADIO_STATUS_REP=199;
	public static final int RADIO_STATUS_BRDCST=200;	

	public static final int CHANNEL_QUERY_REQ=104;
	public static final int CHANNEL_BRDCST=204;
	
	/**
	 * RadioMSG handles this value together with 125.
	 */
	public static final int CALL_STATUS_BRDCST=126;
	
	public static final int DEKEY_REQ=160; // sends the dekey message manually to deactivate emergency

 	public static final int CALL_TYPE_REQ=161; // get the call getCallType - tm or emerg
	/**
	 * RadioMSG handles this value as a call type change.
	 */
	public static final int CALL_TYPE_REP=171; // get the call getCallType - tm or emerg - response
	
	public static final int RECEIVED_TM=132; // tm detected by server and notified to client
		
	public static final int CONNECTION_REQ=19; // send firstlogin request		
	public static final int CONNECTION_REP=219; //first login reply,

	public static final int SEND_TM=24;

	/**
	 * The three TCP connection codes are consecutive, going from down (677) through request (678)
	 * to up (679).
	 */
	public static final int TCP_CONNECTION_DOWN=677;
	public static final int TCP_CONNECTION_REQ=678;
	public static final int TCP_CONNECTION_UP=679;
	
	
	public static final int CONTACTS_REQ=26; // send for contacts - telefonim	
	public static final int CONTACTS_REP=226; //receive the contacts reply -telefonim

	public static final int TM_LIST_REQ=25; // send to get tm list - rakalim
	public static final int TM_ACK=224; //receive dbID of tm uploaded
	public static final int TM_ACK_SD=242;//receive success or file already exists for tm uploaded
	public static final int TM_LIST_REP=225; //receive the tm reply - rakalim

	public static final int RECORDINGS_LIST_REQ=27; //send for recording list -mehole	
	public static final int RECORDINGS_LIST_REP=227; //receives recording list -mehole
	
	public static final int RECORDING_REQ=28; //send for recording
	public static final int RECORDING_REP=228; //receives recording -mehole

		
	public static final int EMERGENCY_REQ=130; // emergency init
	public static final int EMERGENCY_REP=230; // emergency reply from server
	
	public static final int MESSAGE_NOTIFICATION_CLICKED=690;
	
	/**
	 * RadioMSG parses this as "imei&status".
	 */
	public static final int UNIT_STATUS_UPDATE=250; //used from the client to view the current status of the online units.
	public static final int Option4Unit=8;
	public static final int SEND_PTT=1313;
	
	
}
