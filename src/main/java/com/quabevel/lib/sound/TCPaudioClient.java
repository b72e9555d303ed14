/*
 * Connects a TCP socket to a server port on a background thread, passes every received chunk to
 * registered listeners, and lets callers write raw bytes with Send. After a read fails or the
 * stream ends, the listen thread reconnects every few seconds until Stop clears alive. That thread
 * sets the socket, the streams and connOK, and Send and Stop use them from other threads.
 */
package com.quabevel.lib.sound;

import com.quabevel.lib.SM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TCPaudioClient  implements Runnable{

    
    private InputStream recv;
    private OutputStream writer;
    private boolean alive = true;
    public String serverHostname = new String("10.120.1.114");
    private int port = 50001;
    private Socket soc = null;
    private volatile int n=0;
    public Boolean connOK = false;
    byte[] buffer = new byte[16384];
    private List<ITCPaudioLis> _listeners = new ArrayList<ITCPaudioLis>();
    private Thread listenThread;
    
    // starts the receiver thread, which connects the socket to the given port
    public TCPaudioClient(String serverHostname,int port){
    	this.serverHostname=serverHostname;
    	this.port=port;
    	SM.Debug("---TCPhandler construcort--- port:"+port);
    	// The constructor returns before the socket connects, so Send returns false while writer
    	// is still null.
    	listenThread= new Thread(this,"TCPlisten");
	    listenThread.start();
	}
    
    public void run(){
    	try {
    		soc = new Socket(serverHostname, port);
    		SM.Debug("Socket timeout:"+soc.getSoTimeout());
    		recv = soc.getInputStream();
    		writer = soc.getOutputStream();
    		if (soc != null) connOK= true;
			
    		}
		catch(UnknownHostException e) {
			SM.Debug("UnknownHostException", "break:"+e.toString());
			} 
		catch(IOException e) {
			SM.Debug("IOException", "break:"+e.toString());
			}
    	
	    // Each pass waits 3 seconds, reads until the connection drops, waits 3 more seconds, then
	    // reconnects if still alive; a failed first connect leaves connOK false and goes straight
	    // to reconnecting.
	    while(alive){
	    	try {
	    		Thread.sleep(3000);
				} catch (InterruptedException e) {
					SM.Debug(e.toString());
				}
			while(connOK)
			{
				try {
					// A fresh array for each read keeps an event's data from being overwritten by
					// the next read.
					buffer=new byte[16384];
					n=recv.read(buffer);
					// -1 means the server closed the stream; the inner loop ends and the outer
					// loop reconnects.
					if(n != -1)
						_fireDataArrived(buffer,n);
					else break;
					   } 
					catch(Exception e){
						SM.Debug("break:"+e.toString());
						connOK=false;
						break;
	                   }
	           }//while connOK
			
			try {
				Thread.sleep(3000);
			} 
			catch (InterruptedException e) {
				SM.Debug(e.toString());
			}
			if (alive)
				RestartTCP();
			
	    }//while alive
   			SM.Debug("==================================");
			SM.Debug("TCP listenThread stoped!! alive = false");
			SM.Debug("==================================");
	    }//run

    public boolean Send(byte [] msg,int b)
    {
    	try {
    		// Returns false when not yet connected or when the write throws.
    		if( writer!=null ) 
    			writer.write(msg,0,b);
    		else
    			return false;
    		} 
    	catch(Exception e) {
    		SM.Debug(e.toString());
    		return false;
    	}
    	return true;
    }

    
    private void RestartTCP() {
        try {
         	SM.Debug("Restarting TCP...ip:"+serverHostname);
         	// The old socket is closed before a new one opens; if connecting fails, connOK is left
         	// as it was.
         	if (soc != null) soc.close();
        	soc = new Socket(serverHostname, port);
    		recv = soc.getInputStream();
    		writer = soc.getOutputStream();
    		if (soc != null) connOK= true;
    		}
    	catch(UnknownHostException e)  {
    		SM.Debug("break:"+e.toString());
    		} 
    	catch(IOException e)  {
    		SM.Debug("break:"+e.toString());
    		}
	}
	

	public boolean isAlive() {
        return alive;
    }
    public void setAlive(boolean alive) {
        this.alive = alive;
    }
	/**
	 * Closing the socket makes a blocked read throw, and the interrupt wakes the 3-second sleeps,
	 * so the listen thread sees alive false and ends.
	 */
	public void Stop(){
		alive = false;
		if( soc!=null )
		{
		try {
	      soc.close(); 
	      soc=null;
		}
		catch(IOException e)  {
		    		SM.Debug("break:"+e.toString());
		}
		connOK=false;
		}
    	if( listenThread!=null )
    	{
    		Thread thread = listenThread;
    		listenThread = null;
    		thread.interrupt();
    	}
    }
    

    public synchronized void addTCPListener(ITCPaudioLis lis) 
    {
		_listeners.add(lis);
	}
	public synchronized void removeTCPListener(ITCPaudioLis lis) 
	{   		
		_listeners.remove(lis);   
	}
	/**
	 * Listeners run on the listen thread while it holds this object's lock, so adding or removing
	 * a listener waits until delivery finishes.
	 */
	private synchronized void _fireDataArrived(byte[] msg,int b) 
	{   		
		TCPaudioEvent event = new TCPaudioEvent(this, msg,b);      
		Iterator<ITCPaudioLis> listeners = _listeners.iterator();       
		while( listeners.hasNext() ) listeners.next().dataRecv(event);    
	}
    
    
}
