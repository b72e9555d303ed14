package com.quabevel.lib;

/**
 * One new position of a unit: op 131 (GPS update) and op 231 (poll reply). The payload is one
 * record like LastPosmsg's, imei&lat&lng&speed&status&timeGMT (the trailing ';' is optional;
 * status 0 means the unit is on, timeGMT is in seconds).
 */
public class GPSmsg extends TCPmsg {

	/**
	 * Never null: a short or malformed record leaves the fields at their defaults (imei 0).
	 */
	public LastPos gpsValue;

	public GPSmsg(TCPmsg msg)
	{
		super(msg);
		gpsValue = new LastPos();

		// Only the first record is read; the '#' that ends the payload is cut off first.
		String record = data.split(";")[0].split("#")[0];
		String[] posArray = record.split("&");
		// A record with fewer than six fields leaves every value at its default. Fields after the
		// sixth are ignored.
		if(posArray.length<6)
		{
			SM.Debug("incorect GPS position=" + data);
			return;
		}
		// A bad number stops parsing at that field. Earlier fields keep their parsed values and
		// later ones stay at their defaults.
		try {
			gpsValue.imei=Long.parseLong(posArray[0]);
			gpsValue.lat=Double.parseDouble(posArray[1]);
			gpsValue.lng=Double.parseDouble(posArray[2]);
			gpsValue.speed=Integer.parseInt(posArray[3]);
			// isON is true only when the status is 0.
			gpsValue.isON=(Integer.parseInt(posArray[4])==0);
			gpsValue.timeGMT=Long.parseLong(posArray[5]);
		} catch (NumberFormatException e) {
			SM.Exception("Exception in GPSmsg: " + e.toString());
		}
	}

}
