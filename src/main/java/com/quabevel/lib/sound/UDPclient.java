/*
 * Exchanges UDP datagrams with one server: it binds local port 50002, sends to the server's port
 * 50001, and a background thread passes each received datagram to registered listeners. isAlive is
 * true only if the address lookup and socket binding both succeeded, so after a failed setup the
 * thread exits at once.
 */
package com.quabevel.lib.sound;

import com.quabevel.lib.SM;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UDPclient  implements Runnable{

    
    public String serverHostname = new String("10.120.1.114");
    private int UDP_SERVER_PORT_IN = 50002;
    private int UDP_SERVER_PORT_OUT = 50001;
    private DatagramSocket ds = null;
    private InetAddress serverAddr = null;
    private DatagramPacket dp_send = null;
    private DatagramPacket dp_recv = null;
    /**
     * One receive buffer is reused for every datagram, so listeners must use the data before
     * returning.
     */
    byte[] buffer = new byte[4096];
    public Boolean isAlive=false;
    private List<IUDPListener> _listeners = new ArrayList<IUDPListener>();
    private Thread listenThread;

    public UDPclient(String sHostname)
    {
    	SM.Debug("---UDPclient construcort---IP:"+sHostname);
    	serverHostname=sHostname;
    	try {
    		serverAddr = InetAddress.getByName(serverHostname);
    		ds = new DatagramSocket(UDP_SERVER_PORT_IN);
    		dp_recv = new DatagramPacket(buffer, buffer.length);
    		isAlive=true;
    		} 
    	catch (UnknownHostException e) { e.printStackTrace();}
		catch (SocketException e) { e.printStackTrace(); }
    	listenThread= new Thread(this,"UDPclient");
	    listenThread.start();
	    
	    // One byte sent at start-up; if socket setup failed, ds is null and Send returns false.
	    Send(new byte[]{1}, 1);
	    SM.Debug("=====UDPclient construcort ===END====");
	}
    
    public void run()
    {
    	while(isAlive)
    		try {
    			// Once Stop closes the socket, receive throws, the error is logged, and the loop
    			// ends because isAlive is false.
    			ds.receive(dp_recv);
    			_fireDataArrived(buffer,dp_recv.getLength());
    			} 
    		catch (IOException e)  {
    			SM.Debug( "break:"+e.toString());
    			}
    }

    public Boolean Send(byte [] buf, int b)
    {
    	Boolean r=true;
    	if (ds == null) return false;
    	try {
    		// Sends the first b bytes of buf as one datagram; returns false if the socket is
    		// missing or sending fails.
    		dp_send = new DatagramPacket(buf, b, serverAddr, UDP_SERVER_PORT_OUT);
    		ds.send(dp_send);
    		} 
    	catch (IOException e)  {
    		SM.Debug("break:"+e.toString());
    		r=false;
    	}
    	return r;
    }

    public void Stop()
    {
    	isAlive=false;
    	if (ds != null) ds.close();
    }

    public synchronized void addUDPListener(IUDPListener lis) 
    {
		_listeners.add(lis);
	}
	public synchronized void removeUDPListener(IUDPListener lis) 
	{   		
		_listeners.remove(lis);   
	}
	/**
	 * Listeners run on the receive thread while it holds this object's lock.
	 */
	private synchronized void _fireDataArrived(byte[] msg,int b) 
	{   		
		UDPevent event = new UDPevent(this, msg,b);      
		Iterator<IUDPListener> listeners = _listeners.iterator();       
		while( listeners.hasNext() ) listeners.next().dataRecv(event);    
	}

	
	
}
