/*
 * Keeps one TCPhandler connection and one TCPmsgParser inside an Android Service, so the link
 * outlives any Activity. Clients bind, get the instance through TCPBinder and call its methods
 * directly. onCreate builds the parser and, unless the configured IP is "n/a", a handler from
 * AppParams.IP and AppParams.PORT. Later calls can stop, rebuild or retarget the handler and
 * replace the parser, and listener registration goes through whichever parser is current.
 */
package com.quabevel.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.quabevel.interfaces.ITCPListener;
import com.quabevel.lib.AppParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class to hold the processes needed for TCP connection to run from 
 * service and not from Activity
 * 
 */
public class TCPService extends Service {


	/**
	 * Returned from onBind, so a bound client reaches this running service instance itself rather
	 * than a copy or proxy.
	 */
	public class TCPBinder extends Binder{
		
		public TCPService getService()
		{			
			return TCPService.this;
		}
	}
	
	
	
	
    private int[] startModes = {Service.START_STICKY, Service.START_NOT_STICKY, Service.START_REDELIVER_INTENT};
    /**
     * startModes[0] is START_STICKY, returned by onStartCommand, so the system recreates the
     * service after killing it and onCreate runs again.
     */
    private int mStartMode = startModes[0];       // indicates how to behave if the service is killed
    private IBinder mBinder = new TCPBinder();      // interface for clients that bind
    private boolean mAllowRebind = true; 
    
    
    
	@Override
	public void onCreate() {		
		
		// Fallback used when AppParams.PORT does not parse as an int; the parse exception is
		// swallowed.
		int port = 13589;
		try {
			port = Integer.parseInt(AppParams.PORT);
		}catch (Exception e)  {} 
		        		
		tcpParser = new TCPmsgParser();
		
		
		// The IP check ignores case; with "n/a" getTCPConnection returns null until
		// recreateTCPConnection or updateTCPparameters builds a handler.
		if (tcp == null && !AppParams.IP.equalsIgnoreCase("n/a")) {
			tcp = new TCPhandler(getApplicationContext(), AppParams.IP, port);
		}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return mStartMode;			
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}


	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, which does nothing here, for clients that
		// bind again.
		return mAllowRebind;
	}


	@Override
	public void onRebind(Intent intent) {
	}

	
	@Override
	public void onDestroy() {				
		Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();
	}

	
	private TCPhandler tcp = null;
	public TCPhandler getTCPConnection()
	{
		return tcp;
	}
	
	
	/**
	 * Listeners are kept as a list inside the parser
	 */
	private TCPmsgParser tcpParser = null;
	
	/**
	 * Returns false only while no parser exists; onCreate and getTCPmsgParser both create one.
	 */
	public boolean addITCPListener(ITCPListener _listener)
	{
		if ( tcpParser!=null )
		{
			tcpParser.addTCPListener(_listener);
			return true;
		}
		else
			return false;
	}
	
	public boolean clearITCPListeners()
	{
		if ( tcpParser!=null )
		{
			tcpParser.clearITCPListeners();
			return true;
		}
		else
			return false;
	}
	
	public TCPmsgParser getTCPmsgParser()
	{
		if (tcpParser == null)
		{
			tcpParser = new TCPmsgParser();
		}
		return tcpParser;
	}
	
	
	public void stopTCPConnection()
	{
		if (tcp != null)
		{
			tcp.Stop();
			tcp = null;
		}
	}
	
	
	
	/**
	 * Assigns a new handler, whose constructor starts its own thread and timer; call
	 * stopTCPConnection first, since this does not stop the handler it replaces.
	 */
	public void recreateTCPConnection()
	{		
		int port = 13589;
		try {
			port = Integer.parseInt(AppParams.PORT);
		}catch (Exception e) {}
		
        tcp = new TCPhandler(getApplicationContext(), AppParams.IP, port);        
	}
	
	public void recreateTCPConnection(String ip, String port)
	{		
		int PORT = 13589;
		try {
			PORT = Integer.parseInt(port);
		}catch (Exception e) {}
		
        tcp = new TCPhandler(getApplicationContext(), ip, PORT);       
	}

	
	/**
	 * An existing handler keeps running and only closes its socket and takes the new host and
	 * port, reconnecting from its own loop; otherwise a new handler is built.
	 */
	public void updateTCPparameters(String ip, String port)
	{
		if (tcp != null)
			tcp.updateTCPparameters(ip, port);
		else
			recreateTCPConnection(ip, port);
	}
	
	
	/**
	 * Recreates the TCPmsgParser Class when needed!
	 */
	public void recreateTCPmsgParser()
	{
		tcpParser = new TCPmsgParser();
	}

	
	public String getCurrentTime()
	{
		// Hours, minutes and seconds on a 24-hour clock, then month/day/year, in the device's
		// default time zone.
		DateFormat df = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy");
		Date d = new Date();				
		return df.format(d);
	}


}
