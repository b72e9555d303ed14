/*
 * Thin wrappers over android.util.Log at debug and error level; the one-argument forms use the
 * fixed tags "Default" and "Exception".
 */
package com.quabevel.lib;

import android.util.Log;

public class SM {

	public static void Debug(String tag, String msg)
	{ 
		Log.d(tag, msg);
	}
	
	public static void Debug(String msg)
	{
		Log.d("Default", msg);
	}
	
	public static void Exception(String tag, String msg)
	{
		Log.e(tag, msg);
	}
	public static void Exception(String msg)
	{
		Log.e("Exception", msg);
	}
}
