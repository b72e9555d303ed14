/*
 * Callback that receives each datagram read by UDPclient.
 */
package com.quabevel.lib.sound;

public interface IUDPListener {
	void dataRecv(UDPevent event);
}
