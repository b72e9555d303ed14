/*
 * Parses one slash-separated recording record from a TCP message into a PadRecording, which then
 * carries its fields. The parser fills the first eight fields and leaves bytes_length,
 * bytes_received and result at 0.
 */
package com.quabevel.libpad;

import com.quabevel.lib.SM;

import java.io.Serializable;
import java.util.ArrayList;

public class PadRecording implements Serializable {
    private static final long serialVersionUID = 7819490854198306882L;
    public int dbID = 0;
    public int userID = 0;

    public long radioID = 0;
    public long initRadioID = 0;

    public int callType = 0;

    public boolean isOutgoing = false;
    
    public long timeGMT = 0;
    public int duration = 0;

    public long bytes_length = 0;
    public long bytes_received = 0;
    public int result = 0;

    /**
     * Strips every '#', splits on '/' and reads fields 0 to 7 in order. For example,
     * "#5/2/101/100/1/1/900/30#" gives dbID 5, userID 2, radioID 101, initRadioID 100, callType 1,
     * outgoing, timeGMT 900 and duration 30. The list holds at most one record and comes back
     * empty, after logging, when a field is missing or not a number.
     */
    public static ArrayList<PadRecording> parseTCPMsg(String msg) {
        ArrayList<PadRecording> list = new ArrayList<PadRecording>();
        try {
            msg = msg.replace("#", "");
            String[] st = msg.split("/");
            PadRecording pm = new PadRecording();
            pm.dbID = Integer.parseInt(st[0]);
            pm.userID = Integer.parseInt(st[1]);
            pm.radioID = Long.parseLong(st[2]);
            pm.initRadioID = Long.parseLong(st[3]);
            pm.callType = Integer.parseInt(st[4]);
            pm.isOutgoing = Integer.parseInt(st[5]) == 1;
            pm.timeGMT = Long.parseLong(st[6]);
            pm.duration = Integer.parseInt(st[7]);
            list.add(pm);
        } catch (Exception e) {
            SM.Exception("Exception parse Recording", e.toString());
        }
        return list;
    }

    /**
     * isOutgoing0 comes before initRadioID0 here, unlike the field order, so callers must pass
     * them in this order.
     */
    public PadRecording(int dbID0, int userID0, long radioID0, boolean isOutgoing0, long initRadioID0, int callType, long timeGMT0, int duration0) {
        dbID = dbID0;
        userID = userID0;
        radioID = radioID0;
        isOutgoing = isOutgoing0;
        initRadioID = initRadioID0;
        this.callType = callType;
        timeGMT = timeGMT0;
        duration = duration0;
    }

    public PadRecording() {

    }
}
