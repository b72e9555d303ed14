package com.quabevel.lib;

/**
 * The number of history positions a history request (op 26) found, sent as op 86 before the
 * positions. The payload is one record holding the count: count; (the trailing ';' is optional).
 */
public class HistCountmsg extends TCPmsg {

	/**
	 * The parsed count; 0 when the payload is missing or not a number.
	 */
	public static class HistCount {
		public int count=0;
	}

	public HistCount histcountValue;

	public HistCountmsg(TCPmsg msg)
	{
		super(msg);
		histcountValue = new HistCount();

		// The '#' that ends the payload is cut off before the number is read.
		String record = data.split(";")[0].split("#")[0];
		try {
			// Only the first '&' field is read, after trimming. For example " 12 ;" gives 12 and
			// "5&x" gives 5.
			histcountValue.count = Integer.parseInt(record.split("&")[0].trim());
		} catch (NumberFormatException e) {
			SM.Debug("incorect history count=" + data);
		}
	}

}
