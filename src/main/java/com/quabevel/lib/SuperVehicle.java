/*
 * Extends Vehicle with last-known position state: coordinates, speed, report time in seconds,
 * address and an on flag. SetDataFromLastPos overwrites all of them, while SetNewPosition sets
 * only position, time and speed and also marks the vehicle on.
 */
package com.quabevel.lib;

import android.util.Log;

import java.text.SimpleDateFormat;

public class SuperVehicle extends Vehicle {

	public double lat;
	public double lng;
	public boolean needUpdate;
	public int speed;
	public long timeGMT;
	public String Address;
	public boolean isON;

	public SuperVehicle(long _sc_id, String _imei, long _lp, String _name,
			long _driver_id, int time_route, int GPS_R_I, int isStolen) {
		super(_sc_id, _imei, _lp, _name, _driver_id, time_route, GPS_R_I,
				isStolen);
		lat = 0;
		lng = 0;
		needUpdate = false;
		speed = 0;
		timeGMT = 0;
		Address = "";
		isON = false;
	}

	public void SetDataFromLastPos(Double _lat, Double _lng, long _timeGMT,
			int _speed, String _Address, Boolean _isON) {
		// The boxed arguments unbox on assignment; a null one throws NullPointerException, which
		// is caught and logged, and fields assigned before it keep their new values.
		try {
			lat = _lat;
			lng = _lng;
			timeGMT = _timeGMT;
			speed = _speed;
			Address = _Address;
			isON = _isON;
		} catch (Exception converterException) {
			Log.d("Erorr", "Contert Error: " + converterException);
		}
	}

	public void SetNewPosition(Double _lat, Double _lng, long _timeGMT,
			int _speed) {
		try {
			lat = _lat;
			lng = _lng;
			timeGMT = _timeGMT;
			speed = _speed;
			isON = true;
		} catch (Exception converterException) {
			Log.d("Erorr", "Contert Error: " + converterException);
		}
	}

	public String GetUnixTimeDisplay() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd-MMM");
		// timeGMT holds seconds, so it is scaled to milliseconds; the pattern yields text like
		// "14:05:09 03-Mar" in the device's default time zone.
		return formatter.format(timeGMT * 1000l);
	}

	public String toString() {
		return "name: " + name + "imei: " + imei + " | LAT: " + lat + " | LNG: "
				+ lng + " | speed: " + speed + " | timeGMT: " + timeGMT
				+ " | Address: " + Address + " | isON: " + isON;
	}

}
