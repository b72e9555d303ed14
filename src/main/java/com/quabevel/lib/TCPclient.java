/*
 * Stores a reader, starts a thread named tcp-client whose run body is empty, then connects a
 * socket to the loopback host and port. Connection errors are only logged and leave sock null;
 * RequestStop only sets the _shouldStop flag.
 */
package com.quabevel.lib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPclient implements Runnable {
	private String serverHostname = new String("127.0.0.1");
	private int port = 13579;
	private Thread runner;
	private  BufferedReader input = null;
	char buf[] = new char[1024];
	Boolean _shouldStop = false;

	Socket sock = null;

	public TCPclient(BufferedReader reader) {
		input = reader;
		runner = new Thread(this, "tcp-client");
		runner.start();

		try {
			// Connects on the calling thread, so the constructor blocks until the connect succeeds
			// or fails.
			sock = new Socket(serverHostname, port);
			sock.getInputStream();
			sock.getOutputStream();
		} catch (UnknownHostException e) {
			Log.d("tcp rec error", "break:" + e.toString());
			
		} catch (IOException e) {
			Log.d("tcp rec error", "break:" + e.toString());
			
		}
	}

	public void RequestStop() {
		_shouldStop = true;
	}

	@Override
	public void run() {
	}

}
