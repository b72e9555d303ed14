/*
 * Runs a background thread that drains the message queue held in TCPhandler.msgList one message at
 * a time. For each message whose OK flag is set, it switches on opCode and calls one private fire
 * method, which wraps the message in a TCPEvent and calls the matching callback on every
 * registered listener. The message being dispatched sits in the _msg field between polling and
 * firing, so the fire methods take no argument. The listener list is static and shared by all
 * instances, so the public static connection methods reach the same listeners without a parser
 * instance. The constructor starts the thread and Stop ends it.
 */
package com.quabevel.services;

import com.quabevel.interfaces.ITCPListener;
import com.quabevel.interfaces.TCPEvent;
import com.quabevel.lib.OperationCodes;
import com.quabevel.lib.SM;
import com.quabevel.lib.TCPmsg;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/** 
 * Takes the messages queued by TCPhandler and fires
 * the matching event to all registered TCP listeners
 */
public class TCPmsgParser implements Runnable {
	/**
	 * Volatile so that a false value written by Stop on another thread is seen by the loop in run,
	 * which checks it once per pass.
	 */
	public volatile boolean run = true;
	private Thread TCPmsgParserThread;
	private TCPmsg _msg;
	/**
	 * CopyOnWriteArrayList makes each fire loop iterate over a snapshot, so a listener that adds
	 * or removes listeners inside its callback does not break the loop.
	 */
	private static List<ITCPListener> _listeners = new CopyOnWriteArrayList<ITCPListener>();

	
	public TCPmsgParser() {
		// The thread starts as soon as the parser is built, so messages polled before any listener
		// is added are fired to an empty list and lost.
		TCPmsgParserThread = new Thread(this, "TCPmsgParserThread");
		TCPmsgParserThread.start();
	}
	
	public synchronized void addTCPListener(ITCPListener listener)  {
		_listeners.add(listener);
	}
	
	public synchronized void removeTCPListener(ITCPListener listener)   {
		// List.remove drops only the first equal entry, so a listener added twice is still called
		// once after one removal.
		_listeners.remove(listener);
	}
	
	public synchronized void clearITCPListeners() {
		_listeners.clear();
	}
	
	public int getListenersSize(){
		return _listeners.size();
	}

	
	private synchronized void _fireLoginEvent(){
		// The event carries whatever _msg holds at this moment, with this parser as its source;
		// the other fire methods follow the same pattern.
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onLoginReceived(event); }
	}
	
	private synchronized void _fireGPSEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onGPSReceived(event); }
	}
	
	private synchronized void _fireSMSEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onSMSReceived(event); }
	}
	
	private synchronized void _fireLastSMSEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onLastSMSsReceived(event); }
	}
	
	private synchronized void _fireVehEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onVehiclesReceived(event); }
	}
	
	private synchronized void _fireNewSMS(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onNewSMSReceived(event); }
	}
	
	private synchronized void _fireSMSconfirm(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onSMSAckReceived(event); }
	}
	
	private synchronized void _fireLastPos(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onLastPositionsReceived(event); }
	}

	private synchronized void _fireRadioEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onRadioMsgReceived(event); }
	}
	
	private synchronized void _fireHistPos(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onHistoryPositionsReceived(event); }
	}
	
	private synchronized void _fireHistCount(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onHistoryPositionsCountReceived(event); }
	}
	
	private synchronized void _fireAlarmList(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onAlarmsReceived(event); }
	}
	
	private synchronized void _fireAlarmACK(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onAlarmAckReceived(event); }
	}
	
	private synchronized void _fireAlarmLive(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.alarmLiveRecv(event); }
	}
	
	private synchronized void _fireRecordList(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onRecordingsListReceived(event); }
	}
	
	private synchronized void _fireRecordPlay(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onRecordingPlayReceived(event); }
	}
	
	private synchronized void _firePOLLEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onPollReceived(event); }
	}
	
	private synchronized void _fireConnectionReplyEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onConnectionReplyReceived(event); }
	}
	
	private synchronized void _fireContactsReceivedEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onContactsListReceived(event); }
	}
	
	private synchronized void _fireRecordingsReceivedEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onRecordingsListReceived(event); }
	}
	
	private synchronized void _fireTextMessagesReceivedEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onTextMessagesListReceived(event); }
	}
	
	private synchronized void _fireRecordingPlayReceivedEvent(){
		TCPEvent event = new TCPEvent(this, _msg);
		
		for (ITCPListener listener : _listeners)  { listener.onRecordingPlayReceived(event); }
	}
	
	
	
	/**
	 * Notifies all listeners that the TCP connection went down.
	 * 
	 * @param previousConnectionWasUP - value passed on to the listeners
	 */
	public static synchronized void _fireTCPConnectionDownEvent(boolean previousConnectionWasUP){
		// Static synchronized methods lock on the class object rather than on an instance, and
		// need no parser reference to be called.
		for (ITCPListener listener : _listeners)  { 
			listener.onTCPConnectionDown(previousConnectionWasUP);
		}
	}
	
	public static synchronized void _fireTCPConnectionUpEvent(boolean previousConnectionWasUP){
		for (ITCPListener listener : _listeners)  { listener.onTCPConnectionUp(previousConnectionWasUP); }
	}
	
	public static synchronized void _fireonTCPConnectionStatusEvent(boolean isConnected, boolean previousConnectionWasUP){
		for (ITCPListener listener : _listeners)  { listener.onTCPConnectionStatusReceived(isConnected, previousConnectionWasUP); }
	}
	
	public static synchronized void _firePONGReceivedEvent(){
		for (ITCPListener listener : _listeners)  { listener.onPONGReceived(); }
	}
	
	
	@Override
	public void run() {
		while(run){
			// The 1 ms pause keeps the loop from spinning at full speed while the queue is empty.
			sleep(1);
			//first check the message list if contain new messages
			if(TCPhandler.msgList != null)
				if(!TCPhandler.msgList.isEmpty()){
					try {
						// poll returns null if the queue is empty by now, which the null check
						// below handles.
						_msg = TCPhandler.msgList.poll();//first message
						if (_msg != null){
							// A message with OK false is consumed without firing any event.
							if( _msg.OK ){
							// An opCode not listed here matches no case, so that message is
							// discarded silently; opcodes 135 to 138 and 140 all fire the same
							// alarm-live event.
							switch (_msg.opCode){
								case OperationCodes.TM_ACK_SD: 	_fireSMSconfirm(); break;
								case 40:		_fireLoginEvent(); break;
								case 131: 	_fireGPSEvent(); break;
								case OperationCodes.RECEIVED_TM:	_fireNewSMS(); break;
								case 41:		_fireVehEvent(); break;
								case 45:		_fireLastPos(); break;
								case 43:		_fireLastSMSEvent(); break;
								case 42:		_fireSMSEvent(); break;
								case 46:		_fireHistPos(); break;
								case 86:	_fireHistCount(); break;
								case 50:		_fireRadioEvent(); break;
								
								case 47:	_fireAlarmList(); break;
								case 48:		_fireAlarmACK(); break;
								case 140:				_fireAlarmLive(); break;
								case 135:
								case 136:
								case 137:
								case 138:				_fireAlarmLive(); break;
							
								case 49: 	_fireRecordList(); break;
								case 38: _fireRecordPlay(); break;
								
								case OperationCodes.CONNECTION_REP:	_fireConnectionReplyEvent(); break;
								case 231:				_firePOLLEvent(); break;
								
								// The 15 ms wait runs on this thread, so every message queued
								// behind the contacts reply is delayed by it too.
								case OperationCodes.CONTACTS_REP: 	sleep(15); _fireContactsReceivedEvent(); break;
								case OperationCodes.RECORDINGS_LIST_REP: 	_fireRecordingsReceivedEvent(); break;
								case OperationCodes.TM_LIST_REP:_fireTextMessagesReceivedEvent(); break;
								case OperationCodes.TM_ACK: 	_fireSMSconfirm(); break;
								
								case OperationCodes.RECORDING_REP:	 _fireRecordingPlayReceivedEvent(); break;
								
							  }
							}
						}
					} catch(Exception e)
					{
						// drop the first queued message so the loop can go on
						try {
							// The message that raised the exception was already taken by poll, so
							// this removes the next queued message, if there is one.
							if (TCPhandler.msgList.size() > 0) {
								_msg = TCPhandler.msgList.remove(0);
							}
						} catch (NoSuchElementException eb) {
							SM.Exception("TCP msg Parser", "NoSuchElementException");
						}
					}
				}
			}
		// Reached only after run becomes false, since the loop has no other exit.
		SM.Debug("TCPmsgParser listen thread stoped.");
	}

	//customized sleep method 
	private void sleep(int m){
		try {
			// An interrupt only ends the pause early; Stop relies on this so that the loop
			// rechecks run without waiting out the sleep.
			Thread.sleep(m);
		} catch (InterruptedException e) {
			// We don't do anything with a wake up exception
		}
	}
	
	public void clearMsgList(){
		// Clears the queue that TCPhandler owns, discarding every pending message before it is
		// dispatched.
		TCPhandler.msgList.clear();
	}
	
	public void Stop(){
		run = false;
		// The reference is copied before the field is nulled so that only the first Stop call
		// interrupts the thread; later calls find null and skip the interrupt.
		Thread moribund = TCPmsgParserThread;
		if (TCPmsgParserThread != null) {
			TCPmsgParserThread = null;
			moribund.interrupt();
		}
		SM.Debug("Stoping TCPmsgParser");
	}


}
