package com.quabevel.interfaces;

import com.quabevel.lib.TCPmsg;

import java.util.EventObject;

/**
 * Carries one parsed message from TCPmsgParser to the ITCPListener callbacks.
 */
public class TCPEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once by the constructor and never changed, since the class has no setter.
	 */
	private TCPmsg msg;

	public TCPEvent(Object source, TCPmsg msg) {
		super(source);
		this.msg = msg;
	}

	public TCPmsg msg() { return msg; }
}
