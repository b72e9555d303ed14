/*
 * Maintains one TCP client connection on a background thread named TCPlisten, reconnecting after
 * drops while WiFi is up, and splits received text into length-prefixed messages appended to the
 * shared static msgList. Write sends text framed with the same "#length" prefix. isConnectionUP
 * and previousConnectionWasUP are read or changed by the listen thread, a 3-second Timer and the
 * WiFi BroadcastReceiver, and connection changes and PONG arrivals are reported through static
 * TCPmsgParser methods. The constructor starts all of this, and Stop must be called to end the
 * thread, the timer and the receiver registration.
 */
package com.quabevel.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;
import com.quabevel.lib.TCPmsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TCP Communication Class.
 * 
 * Usage:
 * 		1. Create the object and give the server / port; the listening thread starts right away.
 * 		2. To send data use the Write method.
 * 		3. Call Stop to end the connection.
 */
public class TCPhandler implements Runnable {
    
	
    /**
     * Set by run and RestartTCP on each connect, and set to null by closeSocket,
     * setConnectionIsDown and Stop; a null stream makes the next read throw, which ends the read
     * loop.
     */
    private DataInputStream input;
    /**
     * Write returns false while this is null, so nothing can be sent before the first connect
     * succeeds.
     */
    private DataOutputStream output;
    private Context context;
    /**
     * Static, so every TCPhandler shares one queue, and each constructor replaces it with a new
     * empty list.
     */
    public static LinkedList<TCPmsg> msgList;
    /**
     * Cleared only by Stop or setAlive; the listen thread's outer loop exits once it is false.
     */
    private boolean alive = true;
    public String serverHostname = new String("10.120.1.114");    
    private int port = 13579;
    private Socket soc = null;    
    private Thread listenThread;
    /**
     * Byte count of the last read; -1 means the server closed the stream.
     */
    private volatile int n = 0;
    /**
     * Decoded text after the last complete message, prepended to the next read so a message split
     * across reads is rebuilt.
     */
    private String leftOver = "";
    public Boolean isConnectionUP = false;
    public Boolean previousConnectionWasUP = false;
    private Timer timer;
    

    /**
     * Gates reconnection: run calls RestartTCP only while this is true, and the receiver clears it
     * when WiFi drops.
     */
    private boolean isWiFiOn = true;
    public BroadcastReceiver mReceived = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	SM.Debug("WIFI STATE", action);
        	
        	if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        	{
        		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);     
                // The socket closes here, so the listen thread's pending or next read fails and
                // ends its read loop; isWiFiOn false then holds off RestartTCP until WiFi reports
                // connected again.
                if (!info.isConnectedOrConnecting())
                {
                	closeSocket();   // this will cause TCP to stop and do re-connect procedures  
                	isWiFiOn = false;
                }
                else
                {                    
                        // wifi is up, the listening thread will re-connect
                	isWiFiOn = true;
                }
        	}
        }
    };

    
    /**
     * Constructor
     * @param context - Context used to watch the WiFi state
     * @param serverHostname - Server IP String (e.g.192.168.0.1)
     * @param port - Server Port (e.g. 13579)
     */
    public TCPhandler (Context context, String serverHostname, int port) {  
    	
        this.context = context;
        this.serverHostname = serverHostname;
        this.port = port;
        msgList = new LinkedList<TCPmsg>();
        
        SM.Debug("---TCPhandler constructor ["+serverHostname + "," + port +"] ---");
        
        // Create and start the Thread which listens for incoming data from Server.
        listenThread = new Thread(this, "TCPlisten");
        // The thread starts before the WiFi check and the receiver registration below, so the
        // first connect attempt can run while the constructor is still finishing.
        listenThread.start();

        
        // report the connection status every 3 seconds
        timer = new Timer();        
        // Delay 0 and period 3000 ms: the status event fires at once and then every 3 seconds on
        // the Timer's own thread until Stop cancels it.
        timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				try
				{
					// previousConnectionWasUP takes the current value just before firing, so both
					// arguments passed here carry the same state.
					previousConnectionWasUP = isConnectionUP;
					TCPmsgParser._fireonTCPConnectionStatusEvent(isConnectionUP,previousConnectionWasUP);
				}
				catch(Exception Ex) {
					SM.Exception("TIMERException", Ex.toString());
				}
			}
        	
		}, 0, 3000);
     
        ConnectivityManager connManager = 
        		(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);  
        if (mWifi.isConnectedOrConnecting())
        {
        	isWiFiOn = true;
        }
       
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on the given context; Stop unregisters it, so a handler that is dropped
        // without Stop stays registered.
        context.registerReceiver(mReceived, filter);
        
    }

    
    /**
     * Thread which listens for data from the server.
     */
    @Override
	public void run() {

        try {

        	if (soc != null)
        		soc.close();
        	
            soc = new Socket();
            // Waits at most 5000 ms; on any caught failure isConnectionUP stays false, so the read
            // loop below is skipped and the outer loop moves straight to its pauses and
            // RestartTCP.
            soc.connect(new InetSocketAddress(serverHostname, port), 5000);  // connection timeout 5 sec
            
            input = new DataInputStream(soc.getInputStream());
            output = new DataOutputStream(soc.getOutputStream());
        
            if (soc != null) { 	        	
            	isConnectionUP = true;            	
            	triggerTCPConnectionStateEvent();
            }   
        
        } catch (UnknownHostException e) {
        	SM.Debug("UnknownHostException" ,"TCPhandler break:"+e.toString());
        } catch (IllegalArgumentException e) {
        	SM.Debug("IllegalArgumentException" ,"TCPhandler break:" + e.toString());
        } catch (IOException e) {
        	SM.Debug("IOException" , "TCPhandler break:" + e.toString());
        }
        
        
        // Each pass waits 3 s, reads while connected, waits 1 s, then reconnects if still alive
        // with WiFi on, so a failing server is retried roughly every 4 s plus the connect timeout.
        while (alive) {
        	
	            byte[] buffer = new byte[1024];
	            int msgLen=0;
	            
	            try { Thread.sleep(3000); } catch (InterruptedException e) {SM.Debug("TCPhandler Crash1 on sleep:" + e.toString());}
	             
	            
	            while (true && isConnectionUP) {
	            	try {
	            
	            		Thread.sleep(100);
	            		
                        // Drains complete messages from leftOver before reading more. Example:
                        // leftOver "#8#10abc#8#10xyz" splits with "8" at index 1; 8 is less than
                        // 16, so "#8#10abc" is queued and "#8#10xyz" kept; the next pass finds 8
                        // equal to 8, queues it and clears leftOver.
                        boolean was_leftOvers = true;
                        
                        // first extract the complete messages still kept from the previous read
	            		while (was_leftOvers)
                        {
		            		try
		                	{
						String[] leftOvers = leftOver.split(new String("#"));
						if (leftOvers.length > 1)	
						{
								
								try {msgLen = Integer.parseInt(leftOvers[1]); }catch (Exception e) { SM.Debug("leftovers","incorect msg len leftOver ="+leftOvers[1]); msgLen = -1;}
								
								// Fewer chars than the prefix announces, so the loop stops and
								// waits for the next read to extend leftOver.
								if (msgLen > leftOver.length()) //message is still incomplete
								{
									was_leftOvers = false;
								}
								else if (msgLen == leftOver.length())
								{
									TCPmsg msg = new TCPmsg(leftOver.toCharArray());
									
									SM.Debug("leftovers","RX from leftOver:" + msg.allData);
									if (msg.allData.contains("#92#"))   // prioritize PONG                				
									{	
										prioritizePongReceived();
									}									
									msgList.add(msg);
									leftOver = "";
									was_leftOvers = false;
								}
								else //there is a LO packs which is big
								{
									TCPmsg msg = new TCPmsg(leftOver.substring(0, msgLen).toCharArray());
									
									SM.Debug("leftovers","RX from leftOver:" + msg.allData);
									
									if (msg.allData.contains("#92#"))   // prioritize PONG                				
									{	
										prioritizePongReceived();
									}
									msgList.add(msg);
									// The loop continues, so further complete messages in the
									// remainder are also extracted.
									leftOver = leftOver.substring(msgLen,leftOver.length());
								}	                				
							}
						else
							was_leftOvers = false;
		                	}
		                	catch (Exception err)
		                	{
		                		SM.Debug("leftovers","Error on process leftover" + err.toString());
		                		was_leftOvers = false;
		                	}
		            		
	            		} // --> while was_leftovers...
	            		
	                    
	            		
	            		buffer = new byte[1024];
	            		msgLen=0;
	                    n = 0;
	                    
	                    // Blocks until data arrives, at most 1024 bytes per call; a message may
	                    // arrive split across reads or several may come in one.
	                    n = input.read(buffer); 
	                    
	                    // End of stream: the socket is closed, the state changes to down and is
	                    // reported, and the break returns to the outer loop, which reconnects.
	                    if (n == -1)
	                    {
	                    	SM.Debug("TCP Client", "Connection closed by server!");
	                    	soc.close();	                    	
	                    	isConnectionUP = false;
	                    	triggerTCPConnectionStateEvent();
	                    	soc = null;	                    			                    	 
	                        break;
	                    }
	                    
	                    // Copies just the n bytes actually read, so stale buffer bytes never reach
	                    // the decoder.
	                    byte[] received = new byte[n];
	                    
	                    for (int i=0;i<n;i++)
	                    	received[i] = buffer[i];
	                    
	                    byte[] decodedMsg = decryptTEA(received);
	                    // Uses the platform default charset; every length below is counted in
	                    // chars of this decoded text, not in bytes.
	                    String decodedData = new String(decodedMsg);
	                    
	                    String _toAdd = decodedData;
	                    if (leftOver.length() > 0)
	                    {
	                    	_toAdd = leftOver + decodedData;
	                    	leftOver = "";
	                    }
	                    String[] separated = _toAdd.split(new String("#"));
	                    // With no "#" there is no length field; the text is logged and dropped,
	                    // since leftOver was already cleared above.
	                    if (separated.length == 0 || separated.length==1)
	                    {
	                    	SM.Debug("TCP Client", "incorect messagebuss message="+_toAdd);
	                    }
	                    else
	                    {            
	                    		// A framed message starts with "#", so index 0 is empty and index
	                    		// 1 holds the total length; a length that does not parse skips
	                    		// this chunk.
	                    		try { msgLen = Integer.parseInt(separated[1]); if (msgLen == -1) {continue;}} catch (Exception e) { SM.Debug("TCP Client", "incorect msg len =" + separated[1]);continue;}                               		
	                    		char[] tempData = _toAdd.toCharArray();
	                    		
	                    		// At most one message is taken from each read here; the rest waits
	                    		// in leftOver for the drain loop on the next pass, which runs
	                    		// before the next read.
	                    		if (_toAdd.length() != msgLen)
	                    		{                    			                    			
	                    			if (msgLen > _toAdd.length() ) //message is still not complete
	                    			{
	                        			// Nothing is queued yet; the whole text waits for the next
	                        			// read to append to it.
	                        			leftOver = _toAdd;
	                        			continue;
	                    			}
	                    			else // when MSGLenght is smaller than the bytes received ( perfect msg + new msg(leftOver))
		                    		{
		                    			// Example: "#8#10abc#8#1" is 12 chars with length 8, so
		                    			// "#8#10abc" becomes the message and "#8#1" goes to
		                    			// leftOver.
		                    			tempData = _toAdd.substring(0, msgLen).toCharArray();
		                    			leftOver = _toAdd.substring(msgLen,_toAdd.length());
		                    		}
	                    			
	                    		}                             
	                    		
	                    		TCPmsg msg = new TCPmsg(tempData);
	                    		
	                    		SM.Debug("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd RX \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", msg.allData);
	
	                    		if (msg.allData.contains("#92#"))   // prioritize PONG                				
	                    		{	
	                    			prioritizePongReceived();	                    			
	                    		}                				
	                    		msgList.add(msg);
	                    }
	            }catch (Exception e)
	            {
	            	SM.Debug("TCPHandler", "TCPhandler/run/break:"+e.toString());
	            	isConnectionUP = false;
	            	triggerTCPConnectionStateEvent();
	            	break;
	            }
	            }
	            
	            try { Thread.sleep(1000); } catch (InterruptedException e) {SM.Debug("TCPhandler Crash2 on sleep:" + e.toString());}
	            if (alive && isWiFiOn) {RestartTCP();}
        
        }
        
        SM.Debug("==================================");
    	SM.Debug("TCP listenThread stoped!! alive = false");
    	SM.Debug("==================================");
        
        
    }
    
    
	/**
	 * Fired before the message is added to msgList, so PONG listeners hear of it without waiting
	 * for the queue.
	 */
	private void prioritizePongReceived() {
		
		TCPmsgParser._firePONGReceivedEvent();
	}

	
    /**
     * Method sends message to the server.
     * @param _type -   type of the message from the AppGlobals
     * @param content - content of the message
     * @return true if the message was written to the socket
     */
    public boolean Write (String _type, String content)
	{    
		// Frames the text as "#" + length + "#" + type + content, where the length counts the
		// whole framed string, prefix included. Returns false if output is null or a write fails.
		try
		{
	    	
	    	if (output != null)
	    	{
	    		try
		    	{    			
	    			Thread.sleep(10);
	                content = new String("#"+_type+content);
	            	
	            	Integer currMsgLenght = 0;
	            	// Example: type "10", content "abc" gives "#10abc", 6 chars; 6+1 = 7, plus one
	            	// digit gives 8, and "#8#10abc" is 8 chars long.
	            	currMsgLenght = content.length()+1;
	            	currMsgLenght += currMsgLenght.toString().length();	         
	            	// Adds one more when the extra digits push the count to a longer number: 97
	            	// chars gives 98, plus 2 is 100, three digits instead of two, so 101, matching
	            	// "#101" plus 97 chars.
	            	if (currMsgLenght.toString().length() > String.valueOf(content.length()+1).length()) currMsgLenght = currMsgLenght.intValue()+1;
	            	content = new String("#"+ currMsgLenght.toString() + content);
	            	byte[] encryptedMsg =  encryptTEA(content);
	    			
	            	output.write(encryptedMsg);
	    			output.flush();
	    			
	    			SM.Debug (" " , new String(encryptedMsg));
	    			
	    			return true;
	    		}
		    	catch (IOException ex)
		    	{
		    		SM.Exception("TCPClient[Send]", ex.toString());
		    		return false;
		    	}catch (InterruptedException ex)
		    	{
		    		SM.Exception("TCPClient[Send]", ex.toString());
		    		return false;
		    	}catch (NoSuchElementException ex)
		    	{
		    		SM.Exception("TCPClient[Send]", ex.toString());
		    		return false;
		    	}
	    	}
	    	else
	    		return false;
		}catch (Exception e) {SM.Debug("TCPhandler Write Procedure:" + e.toString());}
		
		return false;
		
	}
    
    
    
    public void setConnectionIsDown()
    {
    	// Only the input stream is closed and the flag cleared; no event fires and the socket and
    	// output stay open, but the read loop then ends and the outer loop reconnects if WiFi is
    	// up.
    	if (input != null)
    	{
	    	try
	    	{
	    		input.close();
	    	}
	    	catch (IOException e){
	    	}
	    	finally
	    	{
	    		input = null;
	    	}
    	}
    	isConnectionUP = false;
    	    	
    }
    
    
    
    // no encryption is applied yet
    
    public static byte[] encryptTEA(String s)
    {    	    	
    	// Returns the string's bytes in the platform default charset unchanged; decryptTEA returns
    	// its input unchanged, and Write and run pass all traffic through this pair.
    	return s.getBytes();
    }
    
    public static byte[] decryptTEA(byte[] bytes)
    {
    	return bytes;
    }
    
    public int getPort() 
    { 
    	return this.port; 
    }
    
    
    /**
     * Closing the socket makes the listen thread's read fail, and its next RestartTCP connects to
     * the host and port stored here; a port that does not parse becomes 13589.
     */
    public void updateTCPparameters(String ip, String port)
    {
    	try        
    	{
    		if (soc != null)
    		{
    			soc.close();
    		}
	    	
	    	
    	} catch (IOException e) {
    		e.printStackTrace();
    	} 
		this.serverHostname = ip;				
		try
		{
			this.port = Integer.parseInt(port);
		}
		catch (Exception e) 
		{
			this.port = 13589;
		}	
    	
    }
    
    
    /**
     * Chooses the up or down event from isConnectionUP and passes previousConnectionWasUP along
     * with it.
     */
    public void triggerTCPConnectionStateEvent()
    {
    	if (!isConnectionUP)
    	{    		
    		TCPmsgParser._fireTCPConnectionDownEvent(previousConnectionWasUP);
    	}
    	else
    	{    		
    		TCPmsgParser._fireTCPConnectionUpEvent(previousConnectionWasUP);    		
    	}
    }

       	
	/**
	 * Both flags are cleared first, so the event fired at the end always carries
	 * previousConnectionWasUP as false, and any failed attempt leaves isConnectionUP false.
	 */
	private void RestartTCP() {
		
		try
        {
			isConnectionUP = false;
			previousConnectionWasUP = false;
			
        	SM.Debug("Restarting TCP...ip:"+serverHostname + ":" + port );        	
        	if (soc != null)
        		soc.close();
           	soc = new Socket();
           	soc.connect(new InetSocketAddress(serverHostname, port), 5000);
                        
           	input = new DataInputStream(soc.getInputStream());
           	output = new DataOutputStream(soc.getOutputStream());

        
            if (soc != null) { 	        	
            	isConnectionUP = true;                	
            }   
        } catch (UnknownHostException e) {
        	SM.Exception("RestartTCP break:" + e.toString());
        	isConnectionUP = false;
        } catch (IllegalArgumentException e) {
        	SM.Debug("IllegalArgumentException", "RestartTCP break:" + e.toString());
        } catch (IOException e) {
        	SM.Exception("RestartTCP break:" + e.toString());
        	isConnectionUP = false;
        } catch (NullPointerException e) {
        	SM.Exception("RestartTCP break:" + e.toString());   
        	isConnectionUP = false;
        }
		
		triggerTCPConnectionStateEvent();
	}

	
    public boolean isAlive()
	{
		return alive;
	}
	
    
	public void setAlive(boolean alive)
	{
		this.alive = alive;
	}

	
	/**
	 * Streams are set to null before the socket closes, so run's next read throws and its catch
	 * reports the link as down.
	 */
	public void closeSocket()
	{
		try {
            input = null;
            output = null;
            if (soc != null) {
            	soc.close();
            }
            soc = null;
        } catch (IOException e) {

            e.printStackTrace();
        }	
	}
		
	/**
	 * Stops the reading thread
	 */
	public void Stop()
	{
		
		SM.Debug("Stopping TCP", "TCP Connection is stopping on "+AppParams.IP+":"+ String.valueOf(this.port));


		// alive is cleared first so that the listen thread, once woken, leaves its outer loop
		// instead of reconnecting.
		alive = false;
		timer.cancel();
		
		if (mReceived != null) {
		try {
		context.unregisterReceiver(mReceived);
		} catch (Exception e) {}
		}
		
		
		// Interrupting wakes the thread from its sleeps; a blocked read is ended by closing the
		// streams and socket below.
		if (listenThread != null)
		{
			Thread t = listenThread;
			listenThread = null;
			t.interrupt();

		}
		
		
    	if (input != null)
    	try
    	{
    		input.close();
    		input = null;
    	}
    	catch (IOException e){e.printStackTrace();}
		
    	if (output != null)
    	try
    	{
    		output.close();
    		output = null;
    	}
    	catch (IOException e){e.printStackTrace();}
    	
        if (soc != null)
        try
        {
        	soc.close();
        	soc = null;
        }
        catch (IOException e)
        {
        	SM.Exception("TCPClient[STOP]" , "Stop break:" + e.toString());  
        }
        
        
	}


	
	
	
    
}
