/*
 * Holds an emergency function code and a status, both starting at zero.
 */
package com.quabevel.lib.radio;

public class Emerg {
	public int function=0;
	public int status =0;
	public String toString(){
		return "function: "+function+" | status: "+status;
	}
}
