/*
 * Parses one text-message record from a TCP frame into a PadTextMessage and keeps the message text
 * whole even when it holds '/'. It also formats a short debug string for the message.
 */
package com.quabevel.libpad;

import com.quabevel.lib.SM;

import java.io.Serializable;
import java.util.ArrayList;

public class PadTextMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    public long dbID = 0;
    public int userID = 0;
    public long radioID = 0;
    public String message = "";
    public boolean isOutgoing = false;
    public long timeGMT = 0;
    public int status = 0;
    /**
     * Set only by the eight-argument constructor; parseTCPMsg leaves it empty.
     */
    public String seqID = "";
    public Integer tmSeqID = 0;

    public static ArrayList<PadTextMessage> parseTCPMsg(String msg) {
        ArrayList<PadTextMessage> list = new ArrayList<PadTextMessage>();
        try {
            // Only the frame's '#' at either end is removed. A message text in field 3 that holds
            // '/' spans extra parts, which are joined back into it; the last three fields follow.
            msg = msg.replaceAll("^#|#$", "");
            String[] st = msg.split("/");
            // Seven parts is the plain layout, so any part beyond that belongs to the text. For
            // example, "#7/3/42/a/b/900/1/2#" splits into eight parts, so extra is 1, the message
            // becomes "a/b", timeGMT is 900, the message is outgoing and status is 2.
            int extra = Math.max(0, st.length - 7);
            for (int k = 4; k < 4 + extra; k++)
                st[3] += "/" + st[k];
            // With fewer than seven parts an index is out of range, so the exception is caught and
            // logged and the list comes back empty; otherwise it holds one message.
            PadTextMessage pm = new PadTextMessage();
            pm.dbID = Integer.parseInt(st[0]);
            pm.userID = Integer.parseInt(st[1]);
            pm.radioID = Long.parseLong(st[2]);
            pm.message = st[3];
            pm.timeGMT = Long.parseLong(st[4 + extra]);
            pm.isOutgoing = Integer.parseInt(st[5 + extra]) == 1;
            pm.status = Integer.parseInt(st[6 + extra]);
            list.add(pm);
        } catch (Exception e) {
            SM.Exception("Exception parse Message", e.toString());
        }
        return list;
    }

    /**
     * Produces dbID.radioID[message], for example 7.42[a/b].
     */
    public String toString() {
        return this.dbID + "." + this.radioID + "[" + this.message + "]";
    }

    public PadTextMessage(long dbID0, int userID0, long radioID0, boolean isOutgoing0, String message0, long timeGMT0, int status0, String seqID0) {
        dbID = dbID0;
        userID = userID0;
        radioID = radioID0;
        isOutgoing = isOutgoing0;
        message = message0;
        timeGMT = timeGMT0;
        status = status0;
        seqID = seqID0;
    }

    public PadTextMessage() {

    }
}
