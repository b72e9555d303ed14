/*
 * Plain record for one text message: index, status, time, text, source and destination ids and a
 * sequence string, which toString prints field by field.
 */
package com.quabevel.lib;

public class SMS {
	public int idx;
	public int status;
	public int timeGMT;
	public String mess;
	public long sc_id_dest;
	public long sc_id_sour;
	public String seq_idx;
    public SMS() {
    	idx = 0;
    	status = 0;
    	timeGMT = 0;
    	mess = "";
    	sc_id_dest = 0;
    	sc_id_sour = 0;
    	seq_idx = "";
    }
    
    /**
     * Takes destination before source, the reverse of the order SMSmsg reads them (source at field
     * 4, destination at 5); seq_idx stays empty.
     */
    public SMS(int _idx,int _status,int _timeGMT,String _mess,long _sc_id_dest,long _sc_id_sour) {
    	idx = _idx;
    	status = _status;
    	timeGMT = _timeGMT;
    	mess = _mess;
    	sc_id_dest = _sc_id_dest;
    	sc_id_sour = _sc_id_sour;
    	seq_idx = "";
    }

    public String toString() {
    	return "idx: " + idx + " | status: " + status + " | timeGMT: " + timeGMT + " | mess: " + mess
    					+ " | sc_id_dest: " + sc_id_dest+ " | sc_id_sour: " + sc_id_sour + " | seq_idx: " + seq_idx;
    }
	
}
