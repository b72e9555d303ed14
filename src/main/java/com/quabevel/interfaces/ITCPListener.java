package com.quabevel.interfaces;

/**
 * Callbacks fired by TCPmsgParser, one per reply opcode (noted beside each) plus the connection
 * state, which TCPhandler reports with the previous connection state as the flag. They run on the
 * parser's or the TCP threads; implementers must switch threads before touching the UI.
 */
public interface ITCPListener {

	void onLoginReceived(TCPEvent event);				// 40
	void onVehiclesReceived(TCPEvent event);			// 41
	void onSMSReceived(TCPEvent event);					// 42
	void onLastSMSsReceived(TCPEvent event);			// 43
	void onLastPositionsReceived(TCPEvent event);		// 45
	void onHistoryPositionsReceived(TCPEvent event);	// 46
	void onHistoryPositionsCountReceived(TCPEvent event);	// 86
	void onAlarmsReceived(TCPEvent event);				// 47
	void onAlarmAckReceived(TCPEvent event);			// 48
	/**
	 * One callback serves several alarm opcodes.
	 */
	void alarmLiveRecv(TCPEvent event);					// 135-138, 140
	void onRecordingsListReceived(TCPEvent event);		// 49, 227
	void onRecordingPlayReceived(TCPEvent event);		// 38, 228
	void onRadioMsgReceived(TCPEvent event);			// 50
	void onGPSReceived(TCPEvent event);					// 131
	void onPollReceived(TCPEvent event);				// 231
	void onNewSMSReceived(TCPEvent event);				// 132
	void onSMSAckReceived(TCPEvent event);				// 242, 224
	void onConnectionReplyReceived(TCPEvent event);		// 219
	void onContactsListReceived(TCPEvent event);		// 226
	void onTextMessagesListReceived(TCPEvent event);	// 225

	/**
	 * The flag lets implementers react only to a real change, for example notifying only when the
	 * connection was up before.
	 */
	void onTCPConnectionDown(boolean previousConnectionWasUP);
	void onTCPConnectionUp(boolean previousConnectionWasUP);
	void onTCPConnectionStatusReceived(boolean isConnectionUP, boolean previousConnectionWasUP);
	/**
	 * Carries no event.
	 */
	void onPONGReceived();
}
