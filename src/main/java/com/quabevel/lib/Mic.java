/*
 * Four integer microphone settings, filled by RadioMSG for opcode 172.
 */
package com.quabevel.lib;

public class Mic {

	public int mic_type;
	public int signal_type;
	public int mic_state;
	public int mic_gain;
}
