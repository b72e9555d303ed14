/*
 * Wraps one frame of '#'-separated parts: Parse copies the first _len chars, requires part 1 to
 * equal that length, takes part 2 as seqID and part 3 as opCode, and rebuilds data from the rest.
 * Each constructor runs Parse and stores its result in OK.
 */
package com.quabevel.lib;

public class TCPmsg {
	public String allData;
	public String data;
	private char[] _rawdata;
	private int _len;

	public int msgLen;
	public String seqID;
	public int opCode;
	public String error;
	public boolean OK;

	public String leftOver = "";

	/**
	 * Shares the source's char array and re-parses it, so the parsed fields come from Parse rather
	 * than from _pmsg.
	 */
	public TCPmsg(TCPmsg _pmsg) // make a copy
	{
		_rawdata = _pmsg._rawdata;
		_len = _pmsg._len;

		OK = Parse();
	}

	public TCPmsg(char[] rawdata)
	{
		_rawdata = rawdata;
		_len = rawdata.length;

		OK = Parse();
	}

	public TCPmsg(char[] rawdata, int len)
	{
		_rawdata = rawdata;
		_len = len;

		OK = Parse();
	}

	private boolean Parse() {
		char tempc[] = new char[_len];
		for (int i = 0; i < _len; i++)
			tempc[i] = _rawdata[i];

		allData = new String(tempc);
		data = allData;

		String[] splits = allData.split("#");
		if (splits.length < 4) {
			SM.Debug("incorect messagebuss message=" + data);

			return false;
		}

		int parsedLen;
		try {
			parsedLen = Integer.parseInt(splits[1]);
		} catch (Exception e) {
			SM.Debug("incorect msg len =" + splits[1]);
			parsedLen = -1;
		}

		if (parsedLen == -1)
			return false;

		// The length covers the whole frame: "#9#7#3#x#" is 9 chars with part 1 "9", so it passes,
		// giving seqID "7", opCode 3 and data "x#".
		if (_len != parsedLen) {
			SM.Debug("message length(" + parsedLen + ") " + "!= actual length("
					+ _len + ")");
			return false;
		}

		seqID = splits[2];

		try {
			opCode = Integer.parseInt(splits[3]);
		} catch (NumberFormatException e) {
			SM.Debug("incorect msg opCode =" + splits[3]);
			return false;
		}

		// Empty parts are skipped, so payload parts "a", "" and "b" become "a#b#".
		data = "";
		for (int i = 4; i < splits.length; i++) {
			if (splits[i].isEmpty())
				continue;

			data += splits[i] + "#";
		}

		if ( opCode == OperationCodes.TM_ACK || opCode == OperationCodes.TM_ACK_SD )
			data += seqID + "#";
	
		return true;
	}
}
