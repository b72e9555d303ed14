/*
 * Callback that receives each chunk read by TCPaudioClient.
 */
package com.quabevel.lib.sound;

public interface ITCPaudioLis {
	void dataRecv(TCPaudioEvent event);
}
