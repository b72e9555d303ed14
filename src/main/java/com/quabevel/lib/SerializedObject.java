package com.quabevel.lib;

import java.io.Serializable;

/**
 * Wraps the data of a broadcast with its action so it can go in an Intent as one Serializable
 * extra. The data itself must be Serializable for the Intent to be parcelled.
 */
public class SerializedObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Typed as Object, so the compiler never checks that the data is Serializable.
	 */
	public Object data;
	public String action;

	public SerializedObject(Object data, String action) {
		this.data = data;
		this.action = action;
	}
}
