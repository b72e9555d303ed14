/*
 * Base tab activity that holds the app's shared vehicle collections and a TCP handler, and builds
 * '#'-delimited request strings for the app server. Each request method writes only when a handler
 * exists, logs whether the write succeeded, and returns the result of tcp.Write, or false when no
 * handler has been set. Most requests use the key "0.0"; sendSMS and getHistoryPositions use their
 * own. Subclasses supply the UI, language and connection lifecycle through the abstract methods,
 * including creating and stopping tcp and tcpParser.
 */
package com.quabevel.activities;

import android.app.TabActivity;
import android.content.BroadcastReceiver;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;
import com.quabevel.lib.SuperVehicle;
import com.quabevel.lib.Vehicle;
import com.quabevel.services.TCPhandler;
import com.quabevel.services.TCPmsgParser;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class AbstractSDParentActivity extends TabActivity {

    private final static boolean SHOULD_DISPLAY_LOGCAT = true;

    private String mess;
    private String imei;

    /**
     * Public, so other classes read and write it directly; subclasses act on it through
     * updateDemoPosition.
     */
    public int demoPosition = 0;
    /**
     * The three collections start empty and are replaced as whole objects by their setters, so a
     * reference taken earlier from a getter keeps pointing at the old collection.
     */
    private ArrayList<Vehicle> allVehicle = new ArrayList<Vehicle>();
    private Hashtable<Long, SuperVehicle> superVehHash = new Hashtable<Long, SuperVehicle>();
    /**
     * Vehicles indexed by a Long key, kept next to the list in allVehicle; keeping the two in step
     * is left to callers.
     */
    private Hashtable<Long, Vehicle> vehHashByScId = new Hashtable<Long, Vehicle>();

    // keep connection with remoteServer
    protected TCPhandler tcp = null;
    protected TCPmsgParser tcpParser = null;


    public abstract void executeNetworkStuff(String[] cmd);

    public abstract void changeLanguage();

    public abstract void displayToast(String message);

    public abstract void whenBackPressed(AppParams.ActivityResult result);

    public abstract void enableMenuButtons(boolean enableMenuButtons);

    public abstract void updateDemoPosition();

    public abstract void updateResultsPollInUi(String answer);

    public abstract void cancelNotification(int id);

    public abstract void stopTCP();

    public abstract void stopTCPParser();

    public abstract void recreateTCPConnection();

    public abstract void removeITCPListener();

    /**
     * Takes a bounding box as minimum and maximum latitude and longitude.
     */
    public abstract double best_zoom(double mLatMin, double mLatMax, double mLngMin, double mLngMax);

    public abstract void unregisterReceivers(BroadcastReceiver receiver);

    public abstract void setLiveActivity(AbstractLiveActivity serviceActivity);

    public abstract void setMessagesActivity(AbstractMessagesActivity serviceActivity);

    public abstract void setRadioActivity(AbstractRadioActivity serviceActivity);

    //------------------------------------------------------------------------------------------------

    public Object getTCPState() {
        // Gives three states, not two: null when no handler exists, "false" when one exists but
        // its connection is down, and "true" when it is up. The values are Strings returned as
        // Object, so callers must compare them as strings.
        if (tcp != null && tcp.isConnectionUP)
            return "true";
        else if (tcp != null)
            return "false";
        else return null;
    }

    //------------------------------------------------------------------------------------------------
    // REQUEST RELATED METHODS
    //------------------------------------------------------------------------------------------------

    public boolean getVehicles(int groupId) {
        boolean res = false;
        if (tcp != null) {
            // Opcode 21 followed by the group, so group 5 sends "#21#5#".
            res = tcp.Write("0.0", "#21#" + groupId + "#");
            if (res)
                SM.Debug("Message (getVehs) sent to app server");
            else
                SM.Debug("Could not send message(" + "getVehs" + ")!!");
        }
        return res;
    }

    public boolean getLastPositions(int scId) {
        boolean res = false;
        if (tcp != null) {
            // Opcode 25 with the id, so id 7 sends "#25#7#".
            res = tcp.Write("0.0", "#25#" + scId + "#");
            if (res)
                SM.Debug("Message (getLastPOS) sent to app server");
            else
                SM.Debug("Could not send message(" + "getLastSMS" + ")!!");
        }
        return res;
    }


    public boolean setVehicleStatus(int radiocode, int opCode, int scId, int value) {
        boolean res = false;
        if (tcp != null) {
            // The caller supplies the opcode in the first field, so radiocode 1, opCode 2, scId 3
            // and value 4 send "#1#2#3#4#".
            res = tcp.Write("0.0", "#" + radiocode + "#" + opCode + "#" + scId + "#" + value + "#");
            if (res)
                SM.Debug("Message (Option4Unit) sent to app server radioCode:" + radiocode + " opCode:" + opCode + " sc_id:" + scId + " value:" + value);
            else
                SM.Debug("Could not send message(" + "Option4Unit" + ")!!");
        }
        return res;
    }

    public boolean getLastSMSs(int scId) {
        boolean res = false;
        if (tcp != null) {
            // Opcode 23 with the id, so id 9 sends "#23#9#".
            res = tcp.Write("0.0", "#23#" + scId + "#");

            if (res)
                SM.Debug("#Send Request#", "Message [getLastSMSs] sent to app server");
            else
                SM.Debug("#Send Request#", "Could not send message [getLastSMSs]!!");
        }
        return res;
    }


    public boolean getRecentSMSs(int scId, long dStart) {
        boolean res = false;
        if (tcp != null) {
            // dStart is sent as a bare long number, so the server decides its unit.
            res = tcp.Write("0.0", "#22#" + scId + "#" + dStart + "#");

            if (res)
                SM.Debug("#Send Request#", "Message [getRecentSMSs] sent to app server");
            else
                SM.Debug("#Send Request#", "Could not send message [getRecentSMSs]!!");
        }
        return res;
    }

    public boolean sendSMS(String toEmail, int scId, String text) {

        boolean res = false;
        if (tcp != null) {
            // The destination is passed as the write key in place of "0.0". The current
            // AppParams.USERID goes in as the sender field, and text is inserted as given, after
            // the id.
            res = tcp.Write(toEmail, "#24#" + AppParams.USERID + "#" + scId + "#" + text + "#");

            if (res)
                SM.Debug("Message [sendSMS] sent to app server sc_id:" + scId + " txt:" + text);
            else
                SM.Debug("Could not send message [sendSMS]!!");
        }

        return res;
    }

    public boolean sendAlarmAcknowledge(int alarm_id, int alarm_type, String text) {

        boolean res = false;
        if (tcp != null) {
            // Opcode 28 with alarm id, alarm type, the current user id and the text, in that
            // order.
            res = tcp.Write("0.0", "#28#" + alarm_id + "#" + alarm_type + "#" + AppParams.USERID + "#" + text + "#");

            if (res)
                SM.Debug("Message [sendAlarmAcknowledge] sent to app server alarm_id:" + alarm_id + " type:" + alarm_type);
            else
                SM.Debug("Could not send message [sendAlarmAcknowledge]!!");
        }
        return res;
    }

    public boolean sendPlayRecordingRequest(long recordId) {
        boolean res = false;
        if (tcp != null) {
            // recordId is a long, so the id is written in full without being narrowed.
            res = tcp.Write("0.0", "#18#" + recordId + "#");

            if (res)
                SM.Debug("Message [sendPlayRecordingRequest] sent to app server record_id:" + recordId);
            else
                SM.Debug("Could not send message [sendPlayRecordingRequest]!!");
        }
        return res;
    }

    public boolean sendDekey(int gwId, int rgwId) {
        boolean res = false;
        if (tcp != null) {
            // Gateway and radio ids are joined with '.' into a single field rather than
            // separated by '#'. For example, gateway 12 and radio 3 give "#30#160#12.3#".
            res = tcp.Write("0.0", "#30#160#" + gwId + "." + rgwId + "#");

            if (res)
                SM.Debug("Message [sendDekey] sent to app server record_id");
            else
                SM.Debug("Could not send message [sendDeKey]!!");
        }
        return res;
    }

    public boolean getHistoryPositions(int vehicle_id, long start, long end) {
        boolean res = false;
        if (tcp != null) {
            // The key is "1." plus the current time in whole seconds, truncated by integer
            // division. For example, 1,234,567 ms gives "1.1234". Unlike the other requests, this
            // gives each history request its own key.
            String msgKey = "1." + (int) (System.currentTimeMillis() / 1000);
            res = tcp.Write(msgKey, "#26#" + vehicle_id + "#" + start + "#" + end + "#");

            if (res)
                SM.Debug("Message [getHistoryPositions] sent to app server");
            else
                SM.Debug("Could not send message [getHistoryPositions]!!");
        }
        return res;
    }

    public boolean getRadiosList() {
        boolean res = false;
        if (tcp != null) {
            // A request with no parameters: only opcode 30 and sub-code 100.
            res = tcp.Write("0.0", "#30#100#");

            if (res)
                SM.Debug("Message [getRadiosList] sent to app server");
            else
                SM.Debug("Could not send message [getRadiosList]!!");
        }
        return res;
    }

    public boolean getSetZoneAndChannel(int gwId,int rgwId, int zoneId, int channelId) {
        boolean res = false;
        if (tcp != null) {
            // Gateway and radio go in separate '#' fields here, unlike sendDekey.
            res = tcp.Write("0.0", "#30#104#" + gwId + "#"+rgwId +"#"+ zoneId + "#" + channelId + "#");

            if (res)
                SM.Debug("Message [GetSetZoneAndChannel] sent to app server zoneNR:" + zoneId + " channelNR:" + channelId);
            else
                SM.Debug("Could not send message [GetSetZoneAndChannel]!!");
        }
        return res;
    }

    public boolean getRadioStatus(int rgw_id, int rtu_id) {
        boolean res = false;
        if (tcp != null) {
            // Sub-code 99 under opcode 30, with the two ids as separate fields, so 4 and 11 send
            // "#30#99#4#11#".
            res = tcp.Write("0.0", "#30#99#" + rgw_id + "#" + rtu_id + "#");

            if (res)
                SM.Debug("Message [RadioGetRadioList] sent to app server || gwID: " + rgw_id + " | rgwID: " + rtu_id);
            else
                SM.Debug("Could not send message [getLastSMS]!!");
        }
        return res;
    }

    public boolean getAlarms(long cu_id) {
        boolean res = false;
        if (tcp != null) {
            // cu_id is a long, written in full after opcode 27.
            res = tcp.Write("0.0", "#27#" + cu_id + "#");

            if (res)
                SM.Debug("Message [GetAlarms] sent to app server");
            else
                SM.Debug("Could not send message [GetAlarms]!!");
        }
        return res;
    }

    public boolean getRecordings(int gwId, int rgwId) {
        boolean res = false;
        if (tcp != null) {
            // The current user id comes before the gateway and radio ids, so user 2, gateway 4 and
            // radio 1 send "#29#2#4#1#".
            res = tcp.Write("0.0", "#29#" + AppParams.USERID + "#" + gwId + "#" + rgwId + "#");

            if (res)
                SM.Debug("Message [GetRecordings] sent to app server");
            else
                SM.Debug("Could not send message [GetRecordings]!!");
        }
        return res;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMess() {
        return mess;
    }

    public void setMess(String mess) {
        this.mess = mess;
    }

    public ArrayList<Vehicle> getAllVehicle() {
        // Returns the field itself, not a copy, so changes made by the caller show up in this
        // activity's list.
        return allVehicle;
    }

    public void setAllVehicle(ArrayList<Vehicle> allVehicle) {
        this.allVehicle = allVehicle;
    }

    public Hashtable<Long, SuperVehicle> getSuperVehHash() {
        // Returns the live table; Hashtable methods are synchronized individually, so a sequence
        // of calls is not atomic.
        return superVehHash;
    }

    public void setSuperVehHash(Hashtable<Long, SuperVehicle> superVehHash) {
        this.superVehHash = superVehHash;
    }

    public Hashtable<Long, Vehicle> getVehHashByScId() {
        return vehHashByScId;
    }

    public void setVehHashByScId(Hashtable<Long, Vehicle> vehHashByScId) {
        this.vehHashByScId = vehHashByScId;
    }

}
