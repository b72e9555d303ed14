/*
 * Runs the app's main screen: a TabHost whose own tab bar is hidden and replaced by image buttons,
 * plus a sliding banner that announces new messages, alarms and poll replies. It binds to
 * TCPService, takes the connection and the message parser from it, and registers one ITCPListener.
 * Each listener callback parses a server message, updates the shared vehicle and radio state, and
 * forwards the result to the child screen that AppParams.crtTab names as current. Child screens
 * request server work through executeNetworkStuff, whose numeric command codes ConnectTask runs
 * off the main thread. A three-second timer watches the connection or, in demo mode, moves the
 * demo vehicles. Banners and notifications read the imei and text last stored by setImei and
 * setMess, so each is filled in just before the UI update is posted.
 */
package com.quabevel.safedispatch;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.activities.AbstractEmptyActivity;
import com.quabevel.activities.AbstractLiveActivity;
import com.quabevel.activities.AbstractMessagesActivity;
import com.quabevel.activities.AbstractRadioActivity;
import com.quabevel.activities.AbstractSDParentActivity;
import com.quabevel.interfaces.ITCPListener;
import com.quabevel.interfaces.TCPEvent;
import com.quabevel.lib.Alarm;
import com.quabevel.lib.AlarmMSG;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.GPSmsg;
import com.quabevel.lib.HistCountmsg;
import com.quabevel.lib.HistPos;
import com.quabevel.lib.HistPosmsg;
import com.quabevel.lib.LastPos;
import com.quabevel.lib.LastPosmsg;
import com.quabevel.lib.RadioMSG;
import com.quabevel.lib.RecordMSG;
import com.quabevel.lib.Recording;
import com.quabevel.lib.SM;
import com.quabevel.lib.SMS;
import com.quabevel.lib.SMSmsg;
import com.quabevel.lib.SerializedObject;
import com.quabevel.lib.SuperVehicle;
import com.quabevel.lib.TCPmsg;
import com.quabevel.lib.VehMSG;
import com.quabevel.lib.Vehicle;
import com.quabevel.lib.radio.RadioGW;
import com.quabevel.services.TCPService;
import com.quabevel.services.TCPhandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * the root activity for the app
 * said activity is visible throughout the execution of the app
 * the menu is here, the tcp communication mechanism etc
 *
 */

public class TabLayoutActivity extends AbstractSDParentActivity {

    /**
     * Set when the bound service connects and cleared on disconnect. ConnectTask, tcpParser and
     * recreateTCPConnection skip their service calls while it is null.
     */
    private TCPService myService;
    /**
     * Gateway that the radio controls act on. It is picked from allRadios by matching both GW_ID
     * and ID against incoming call, zone or status messages, or defaults to the first gateway of
     * the first list received.
     */
    public RadioGW crtRadio = null;
    /**
     * Set to RADIO when a radio message arrives while the radio tab is current, and to 0 when a
     * call update arrives while another tab is current.
     */
    public int crtActivity;
    /**
     * Replaced as a whole whenever a radio message carries a gateway list. Until then the status,
     * zone and call loops in onRadioMsgReceived run over this empty list and change nothing.
     */
    public ArrayList<RadioGW> allRadios = new ArrayList<RadioGW>();
    /**
     * Value given to crtActivity for the radio screen.
     */
    public int RADIO = 4;

    private Resources res;
    private TabHost tabHost;
    private TabWidget tabWidget;
    /**
     * Eight tab specs added in array order, so the array index is also the TabHost index that
     * getCurrentTab returns: 2 is Radio and 5 is Setup, which the listener and the notification
     * receiver test.
     */
    private TabHost.TabSpec[] tabspecs;
    private Intent[] intent;
    private Intent notificationIntent;
    private ImageButton buttonLive;
    private ImageButton buttonText;
    private ImageButton buttonRadio;
    private ImageButton buttonRecordings;
    private ImageButton buttonAlarms;
    private ImageButton buttonSetup;
    private ImageButton buttonHistory;
    private ImageButton buttonLogo;
    /**
     * Banner shared by the SMS, alarm, poll and connection-error notices; its title, icon, sender
     * and text are overwritten by each one.
     */
    private RelativeLayout layoutNewMessage;
    private TextView textViewNMMessage;
    /**
     * Banner title. The banner click handler compares its current text with the localized strings
     * to decide which screen to open.
     */
    private TextView slideTabsText;
    private ImageView imageViewSlideMenu;
    private ImageView imageViewPopUp;
    private ImageView imageViewClose;
    private NotificationManager mNotificationManager;
    private LinearLayout layoutSlideMenu;
    private LinearLayout layoutMenu;

    private Context context;
    /**
     * Toggled by the slide handle to show or hide the menu column.
     */
    private Boolean isMenuVisible = true;
    /**
     * Lets the first vehicle list reach the live screen even when another tab is current. Later
     * lists go there only while the Live tab is current.
     */
    private Boolean firstGetVehs = true;
    /**
     * Connection state seen on the previous timer tick. It lets the radio buttons be switched to
     * offline once, on an up-to-down change, rather than on every tick.
     */
    private Boolean lastTCPstatus = false;
    /**
     * When true, the radio and recordings buttons are hidden and radio and recording-play messages
     * are ignored, apart from the unit status broadcast.
     */
    private Boolean NOSOUND = false;
    /**
     * True while a radio call is active, meaning any call status other than 3. While it is set, a
     * banner click only hides the banner. It starts false because NOSOUND is false.
     */
    public Boolean inCall = NOSOUND;

    /**
     * Child screens that the listener forwards data to. Most uses check them for null, because a
     * message can arrive before a screen exists.
     */
    public AbstractLiveActivity liveActivity = null;
    public RadioActivity radioActivity = null;
    public MessagesActivity messageActivity = null;
    public HistoryActivity historyActivity = null;
    public RecordingsActivity recordingsActivity = null;
    public AlarmActivity alarmActivity = null;
    /**
     * Created with the activity on the main thread, so everything posted through it runs on the UI
     * thread.
     */
    public final Handler myHandler = new Handler();

    /**
     * Collects history positions across every chunk of one reply. The fields are public and
     * volatile so that other threads see their assignments.
     */
    public volatile ArrayList<HistPos> HistPosList = new ArrayList<HistPos>();
    public volatile Boolean firstHistData = false;
    public volatile Boolean dropAllData = false;
    /**
     * One flag per history chunk, at index chunk number minus one; a position list is shown only
     * once every flag is true.
     */
    public volatile ArrayList<Boolean> HistMsgList = new ArrayList<Boolean>();

    /**
     * Loaded from the assets by demoPositionsList and cycled through by the demo timer and
     * updateDemoPosition.
     */
    public ArrayList<HistPos> demoPositions = new ArrayList<HistPos>();

    /**
     * Filled only in demo mode; the Text button pushes it to the messages screen.
     */
    public ArrayList<SMS> listSMS;
    /**
     * Kind of notice the banner currently shows, stored in activePopupType.
     */
    public static enum MsgType {TCP, SMS, POLL, ALARM}

    /**
     * Request code shared by every notification's pending intent. Combined with
     * FLAG_CANCEL_CURRENT, each new notification replaces the pending intent of the previous one.
     */
    private final int NOTIFICATION_ACTIVITY_RESULT = 1;
    protected Timer tcpTimer;

    public String databaseLanguage = "en";

    /**
     * Posted to myHandler by the listener. All three always pass "realpha", so the banner uses the
     * realpha animation rather than alpha.
     */
    final Runnable UpdateResultsAlarm = () -> updateResultsAlarmInUi("realpha");
    final Runnable UpdateResultsPoll = () -> updateResultsPollInUi("realpha");
    final Runnable UpdateResults = () -> updateResultsInUi("realpha");

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Apply theme
        if (AppParams.theme == AppParams.Theme.SAFENET)
            setTheme(R.style.Theme_Safenet);
        else if (AppParams.theme == AppParams.Theme.VISION)
            setTheme(R.style.Theme_Vision);
        else if (AppParams.theme == AppParams.Theme.HYTERA)
            setTheme(R.style.Theme_Hytera);
        else
            setTheme(R.style.AppTheme);

        // The theme is set before super.onCreate and setContentView so that every view inflated
        // afterwards uses it.
        super.onCreate(savedInstanceState);
        SM.Debug("######### ON CREATE TAB");
        // loadSettings runs first so AppParams.LANGUAGE is filled. LANGUAGETMP keeps a value that
        // is already set and otherwise copies the saved language.
        loadSettings();
        if (AppParams.LANGUAGETMP == null) AppParams.LANGUAGETMP = AppParams.LANGUAGE;
        // The locale goes into the base resources before setContentView, so the layout inflated
        // next picks up strings in that language.
        final Locale locale = new Locale(AppParams.LANGUAGETMP);
        Locale.setDefault(locale);
        final Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext()
                .getResources().getDisplayMetrics());

        setContentView(R.layout.tabpanel);
        context = this;
        res = getResources();

        // If demo mode is enabled, add in some locations and messages
        if (AppParams.DEMO) {

            // Add demo vehicles
            getAllVehicle().add(new Vehicle(101, "101", 101, "101", 101, 101, 101, 0));
            // Each demo vehicle's imei string is the same digits as its id, so the Long.valueOf
            // keying below succeeds.
            getAllVehicle().add(new Vehicle(102, "102", 102, "102", 102, 102, 102, 0));
            getAllVehicle().add(new Vehicle(103, "103", 103, "Ambulance", 78, 103, 103, 0));
            getAllVehicle().add(new Vehicle(104, "104", 104, "104", 104, 104, 104, 0));
            getAllVehicle().add(new Vehicle(105, "105", 105, "Police", 105, 105, 105, 0));
            getAllVehicle().add(new Vehicle(106, "106", 106, "Mike", 106, 106, 106, 0));
            getAllVehicle().add(new Vehicle(107, "107", 107, "Rob", 107, 107, 107, 0));
            getAllVehicle().add(new Vehicle(108, "108", 108, "Ben", 108, 108, 108, 0));
            getAllVehicle().add(new Vehicle(109, "109", 109, "Taxi_3", 109, 109, 109, 0));
            getAllVehicle().add(new Vehicle(110, "110", 110, "Pam", 110, 110, 110, 0));

            // Add demo sms list
            listSMS = new ArrayList<SMS>();
            // Fixed demo conversation shown by the Text tab when it opens with no vehicles.
            listSMS.add(new SMS(1, 1, 1324016412, "Only one left", 101, 0)); // DEMO
            listSMS.add(new SMS(2, 1, 1328061660, "Thanks", 0, 105)); // DEMO
            listSMS.add(new SMS(3, 1, 1328060100, "i'm at the train station", 0, 102)); // DEMO
            listSMS.add(new SMS(4, 1, 1121016818, "I'll be right there", 0, 103)); // DEMO

            // Add Vehicele positions
            SuperVehicle tmpPos;
            // Each demo vehicle gets a SuperVehicle with a fixed position stamped with the current
            // time. It is indexed by imei in the super-vehicle hash and by sc_id in the vehicle
            // hash; an id outside 101 to 110 would be indexed but keep no position.
            for (Vehicle v : getAllVehicle()) {

                tmpPos = new SuperVehicle(v.sc_id, v.imei, v.lp, v.name, v.driver_id, v.time_route, v.GPS_reporting_interval, v.is_stolen);

                if (v.sc_id == 101) {
                    tmpPos.SetDataFromLastPos(30.1038811728358, -95.6229997426271, Calendar.getInstance().getTimeInMillis(), 47, "800-804 Sandy Ln, Tomball, TX 77375, USA", true);
                } else if (v.sc_id == 102) {
                    tmpPos.SetDataFromLastPos(30.1035, -95.623, Calendar.getInstance().getTimeInMillis(), 33, "9th St", true);
                } else if (v.sc_id == 103) {
                    tmpPos.SetDataFromLastPos(42.320986, -85.183182, Calendar.getInstance().getTimeInMillis(), 61, "Battle Creek, MI,  USA", true);
                } else if (v.sc_id == 104) {
                    tmpPos.SetDataFromLastPos(42.337166, -83.049345, Calendar.getInstance().getTimeInMillis(), 47, "Downtown Detroit,  USA", true);
                } else if (v.sc_id == 105) {
                    tmpPos.SetDataFromLastPos(42.382514, -83.373184, Calendar.getInstance().getTimeInMillis(), 47, "Livonia, MI, Detroit,  USA", true);
                } else if (v.sc_id == 106) {
                    tmpPos.SetDataFromLastPos(41.741667, -87.972336, Calendar.getInstance().getTimeInMillis(), 47, "Darien, IL , USA", true);
                } else if (v.sc_id == 107) {
                    tmpPos.SetDataFromLastPos(41.739329, -87.97225, Calendar.getInstance().getTimeInMillis(), 47, "8205 S Cass Ave , USA", true);
                } else if (v.sc_id == 108) {
                    tmpPos.SetDataFromLastPos(41.739105, -87.97298, Calendar.getInstance().getTimeInMillis(), 47, "8201-8205 S Cass Ave , USA", true);
                } else if (v.sc_id == 109) {
                    tmpPos.SetDataFromLastPos(41.752521, -87.944655, Calendar.getInstance().getTimeInMillis(), 47, "Kingery Hwy, Willowbrook, IL 60527, USA", true);
                } else if (v.sc_id == 110) {
                    tmpPos.SetDataFromLastPos(41.748391, -87.933497, Calendar.getInstance().getTimeInMillis(), 47, "Historic U.S. 66, Burr Ridge, IL 60527 , USA", true);
                }

                getSuperVehHash().put(Long.valueOf(v.imei), tmpPos);
                getVehHashByScId().put(v.sc_id, v);
            }
        }

        SM.Debug("Loged user:" + AppParams.USERNAME + " | ID: " + AppParams.USERID);

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Banner views, looked up once and reused by every notice and by the connection-error
        // display.
        layoutNewMessage = (RelativeLayout) findViewById(R.id.layoutNewMessage);
        textViewNMMessage = (TextView) findViewById(R.id.textViewNMMessage);
        textViewNMFrom = (TextView) findViewById(R.id.textViewNMFrom);
        slideTabsText = (TextView) findViewById(R.id.slideTabsText);
        imageViewPopUp = (ImageView) findViewById(R.id.imageViewPopUp);
        imageViewClose = (ImageView) findViewById(R.id.imageViewClose);
        // In demo mode the banner's close button is shown from the start; in live mode Timer_Tick
        // hides it while showing the connection error.
        if (AppParams.DEMO)
            imageViewClose.setVisibility(View.VISIBLE);

        tabHost = getTabHost();
        tabHost.setTag("Tab Panel");

        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        // The built-in tab strip is hidden; the image buttons below switch tabs by tag instead.
        tabWidget.setVisibility(View.GONE);

        intent = new Intent[8];
        tabspecs = new TabHost.TabSpec[8];

        // If LiveActivity cannot be loaded, the Live tab hosts the empty activity, so the tab and
        // its tag still exist. The History tab gets the same fallback.
        try {
            intent[0] = new Intent(context, LiveActivity.class);
            tabspecs[0] = tabHost.newTabSpec("Live").setIndicator("Live", res.getDrawable(R.drawable.ic_tab_live_selected)).setContent(intent[0]);
        } catch (NoClassDefFoundError e) {
            intent[0] = new Intent(context, AbstractEmptyActivity.class);
            tabspecs[0] = tabHost.newTabSpec("Live").setIndicator("Live", res.getDrawable(R.drawable.ic_tab_live_selected)).setContent(intent[0]);
        }
        intent[1] = new Intent(context, MessagesActivity.class);
        tabspecs[1] = tabHost.newTabSpec("Text").setIndicator("Text", res.getDrawable(R.drawable.ic_tab_text_selected)).setContent(intent[1]);
        intent[2] = new Intent(context, RadioActivity.class);
        tabspecs[2] = tabHost.newTabSpec("Radio").setIndicator("Radio", res.getDrawable(R.drawable.ic_tab_radio_selected)).setContent(intent[2]);
        intent[3] = new Intent(context, RecordingsActivity.class);
        tabspecs[3] = tabHost.newTabSpec("Recordings").setIndicator("Recordings", res.getDrawable(R.drawable.ic_tab_recording_selected)).setContent(intent[3]);
        intent[4] = new Intent(context, AlarmActivity.class);
        tabspecs[4] = tabHost.newTabSpec("Alarms").setIndicator("Alarms", res.getDrawable(R.drawable.ic_tab_alarms_selected)).setContent(intent[4]);
        intent[5] = new Intent(context, SetupActivity.class);
        tabspecs[5] = tabHost.newTabSpec("Setup").setIndicator("Setup", res.getDrawable(R.drawable.ic_tab_settings_selected)).setContent(intent[5]);
        intent[6] = new Intent(context, AbstractEmptyActivity.class);
        // The logo tab hosts an empty activity; only its icon differs between demo and live
        // builds.
        tabspecs[6] = tabHost.newTabSpec("QuabeVel").setIndicator("QuabeVel", res.getDrawable(AppParams.DEMO ? R.drawable.icon_demo : R.mipmap.ic_launcher)).setContent(intent[6]);

        try {
            intent[7] = new Intent(context, HistoryActivity.class);
            tabspecs[7] = tabHost.newTabSpec("History").setIndicator("History", res.getDrawable(R.drawable.ic_tab_history_selected)).setContent(intent[7]);
        } catch (NoClassDefFoundError e) {
            intent[7] = new Intent(context, AbstractEmptyActivity.class);
            tabspecs[7] = tabHost.newTabSpec("History").setIndicator("History", res.getDrawable(R.drawable.ic_tab_history_selected)).setContent(intent[1]);
        }

        // Adding the tabs in array order fixes their indices, which getCurrentTab checks elsewhere
        // depend on.
        for (TabHost.TabSpec ts : tabspecs) {
            if (tabHost != null) {
                tabHost.addTab(ts);
            }
        }
        layoutMenu = (LinearLayout) findViewById(R.id.layoutMenu);
        imageViewSlideMenu = (ImageView) findViewById(R.id.imageViewSlideMenu);
        buttonLive = (ImageButton) findViewById(R.id.buttonLive);
        // Every menu button follows the same pattern. A click on the selected button does nothing.
        // Otherwise the button selects itself, clears the other six, switches the TabHost by tag
        // and records the tab in AppParams.crtTab, which the listener reads to route data.
        buttonLive.setOnClickListener(v -> {
            if (!buttonLive.isSelected()) {
                buttonLive.setSelected(true);
                buttonAlarms.setSelected(false);
                buttonHistory.setSelected(false);
                buttonRadio.setSelected(false);
                buttonRecordings.setSelected(false);
                buttonSetup.setSelected(false);
                buttonText.setSelected(false);
                tabHost.setCurrentTabByTag("Live");
                AppParams.crtTab = AppParams.Tabs.live;
            }
        });

        buttonHistory = (ImageButton) findViewById(R.id.buttonHistory);
        buttonHistory.setOnClickListener(v -> {
            if (!buttonHistory.isSelected()) {
                buttonHistory.setSelected(true);
                buttonAlarms.setSelected(false);
                buttonLive.setSelected(false);
                buttonRadio.setSelected(false);
                buttonRecordings.setSelected(false);
                buttonSetup.setSelected(false);
                buttonText.setSelected(false);
                tabHost.setCurrentTabByTag("History");
                AppParams.crtTab = AppParams.Tabs.history;
            }
        });

        buttonText = (ImageButton) findViewById(R.id.buttonText);
        buttonText.setOnClickListener(v -> {
            if (!buttonText.isSelected()) {
                buttonText.setSelected(true);
                buttonAlarms.setSelected(false);
                buttonLive.setSelected(false);
                buttonRadio.setSelected(false);
                buttonRecordings.setSelected(false);
                buttonSetup.setSelected(false);
                buttonHistory.setSelected(false);
                AppParams.crtTab = AppParams.Tabs.message;
                tabHost.setCurrentTabByTag("Text");
                // In demo mode with an empty messages screen, the demo vehicles and SMS list are
                // pushed to it. The inner block repeats the selection and the same test, so the
                // push happens once.
                if (AppParams.DEMO && messageActivity.getAllVehicle().size() == 0) {
                    buttonText.setSelected(true);
                    buttonAlarms.setSelected(false);
                    buttonLive.setSelected(false);
                    buttonRadio.setSelected(false);
                    buttonRecordings.setSelected(false);
                    buttonSetup.setSelected(false);
                    buttonHistory.setSelected(false);
                    tabHost.setCurrentTabByTag("Text");
                    AppParams.crtTab = AppParams.Tabs.message;
                    if (AppParams.DEMO && messageActivity.getAllVehicle().size() == 0) {
                        messageActivity.updateVehicles(getAllVehicle());
                        messageActivity.updateSMS(listSMS);
                    }
                }
            }
        });
        buttonRadio = (ImageButton) findViewById(R.id.buttonRadio);
        if (NOSOUND) buttonRadio.setVisibility(View.GONE);
        buttonRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buttonRadio.isSelected()) {
                    buttonRadio.setSelected(true);
                    buttonAlarms.setSelected(false);
                    buttonLive.setSelected(false);
                    buttonRecordings.setSelected(false);
                    buttonHistory.setSelected(false);
                    buttonSetup.setSelected(false);
                    buttonText.setSelected(false);
                    tabHost.setCurrentTabByTag("Radio");
                    AppParams.crtTab = AppParams.Tabs.radio;

                    // If the radio screen's vehicle list is empty, it takes the shared list and
                    // redraws with UpdateVehicle. A list that already has entries is left as it
                    // is.
                    if (radioActivity != null && radioActivity.allVehicle != null) {

                        if (radioActivity.allVehicle.size() == 0) {
                            radioActivity.allVehicle = getAllVehicle();
                            radioActivity.UpdateVehicle();
                        }
                    }
                }
            }
        });
        buttonRecordings = (ImageButton) findViewById(R.id.buttonRecording);
        if (NOSOUND) buttonRecordings.setVisibility(View.GONE);
        buttonRecordings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buttonRecordings.isSelected()) {
                    buttonRecordings.setSelected(true);
                    buttonRadio.setSelected(false);
                    buttonAlarms.setSelected(false);
                    buttonLive.setSelected(false);
                    buttonHistory.setSelected(false);
                    buttonSetup.setSelected(false);
                    buttonText.setSelected(false);
                    AppParams.crtTab = AppParams.Tabs.recordings;
                    tabHost.setCurrentTabByTag("Recordings");

                    // Demo recordings are added only when the screen's list is empty. There are
                    // three entries ending now that last 2, 2 and 3 seconds, since startGMT is
                    // endGMT minus those amounts.
                    if (AppParams.DEMO && recordingsActivity != null && recordingsActivity.allRecordings != null) {
                        if (recordingsActivity.allRecordings.size() == 0) {

                            ArrayList<Recording> lst = new ArrayList<Recording>();
                            Recording rc = new Recording();
                            rc.NameForDisplay = "Rob";
                            rc.subID = 101;
                            // Seconds, as the recordings' times are.
                            rc.endGMT = (int) (Calendar.getInstance().getTime().getTime() / 1000);
                            rc.startGMT = rc.endGMT - 2;
                            rc.type = 102;
                            lst.add(rc);

                            rc = new Recording();
                            rc.NameForDisplay = "Call1 [Rob]";
                            rc.subID = 102;
                            rc.endGMT = (int) (Calendar.getInstance().getTime().getTime() / 1000);
                            rc.startGMT = rc.endGMT - 2;
                            rc.type = 101;
                            lst.add(rc);

                            rc = new Recording();
                            rc.NameForDisplay = "Call2 [Rob]";
                            rc.subID = 101;
                            rc.endGMT = (int) (Calendar.getInstance().getTime().getTime() / 1000);
                            rc.startGMT = rc.endGMT - 3;
                            lst.add(rc);
                            rc.type = 103;

                            recordingsActivity.UpdateRecordings(lst);
                        }
                    }
                }
            }
        });

        buttonAlarms = (ImageButton) findViewById(R.id.buttonAlarms);
        buttonAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buttonAlarms.isSelected()) {
                    buttonAlarms.setSelected(true);
                    buttonHistory.setSelected(false);
                    buttonLive.setSelected(false);
                    buttonRadio.setSelected(false);
                    buttonRecordings.setSelected(false);
                    buttonSetup.setSelected(false);
                    buttonText.setSelected(false);
                    AppParams.crtTab = AppParams.Tabs.alarms; // before the tab's onResume asks for the list
                    tabHost.setCurrentTabByTag("Alarms");

                    if (AppParams.DEMO && alarmActivity != null && alarmActivity.getAllAlarms() != null) {
                        if (alarmActivity.getAllAlarms().size() == 0) {

                            // Five unacknowledged demo alarms (ack 0), timed 5210, 3315, 1900,
                            // 1521 and 521 seconds before now, so they are listed oldest first.
                            // Like the recordings, they are added only when the screen's list is
                            // empty.
                            ArrayList<Alarm> lst = new ArrayList<Alarm>();
                            Alarm al = new Alarm();
                            al.ack = 0;
                            al.unitName = "Police";
                            al.timeGMT = (int) (Calendar.getInstance().getTime().getTime() / 1000) - 5210;
                            al.sc_id = 105;
                            al.typestr = "Speeding";
                            lst.add(al);

                            al = new Alarm();
                            al.ack = 0;
                            al.unitName = "101";
                            al.timeGMT = (int) (Calendar.getInstance().getTime().getTime() / 1000) - 3315;
                            al.sc_id = 101;
                            al.typestr = "Geofence";
                            lst.add(al);

                            al = new Alarm();
                            al.ack = 0;
                            al.unitName = "101";
                            al.timeGMT = (int) (Calendar.getInstance().getTime().getTime() / 1000) - 1900;
                            al.sc_id = 101;
                            al.typestr = "Telemetry";
                            lst.add(al);

                            al = new Alarm();
                            al.ack = 0;
                            al.unitName = "Taxi_3";
                            al.timeGMT = (int) (Calendar.getInstance().getTime().getTime() / 1000) - 1521;
                            al.sc_id = 109;
                            al.typestr = "Landmark";
                            lst.add(al);

                            al = new Alarm();
                            al.ack = 0;
                            al.unitName = "Ben";
                            al.timeGMT = (int) (Calendar.getInstance().getTime().getTime() / 1000) - 521;
                            al.sc_id = 108;
                            al.typestr = "Emergency";
                            lst.add(al);

                            alarmActivity.updateAlarms(lst);
                        }
                    }

                }
            }
        });
        buttonSetup = (ImageButton) findViewById(R.id.buttonSetup);
        buttonSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!buttonSetup.isSelected()) {
                    buttonSetup.setSelected(true);
                    buttonAlarms.setSelected(false);
                    buttonLive.setSelected(false);
                    buttonRadio.setSelected(false);
                    buttonRecordings.setSelected(false);
                    buttonHistory.setSelected(false);
                    buttonText.setSelected(false);
                    tabHost.setCurrentTabByTag("Setup");
                    AppParams.crtTab = AppParams.Tabs.setup;
                }
            }
        });

        buttonLogo = (ImageButton) findViewById(R.id.buttonLogo);
        // About dialog with the app name, icon, version string and support contact; it closes on
        // back or on a touch outside it.
        buttonLogo.setOnClickListener(view -> {
            final Dialog dialog = new Dialog(context);
            dialog.setTitle(getString(AppParams.DEMO ? R.string.app_name_demo : R.string.app_name));
            dialog.setContentView(R.layout.dialog);
            ImageView image = (ImageView) dialog.findViewById(R.id.image);
            image.setImageResource(AppParams.DEMO ? R.drawable.icon_demo : R.mipmap.ic_launcher);
            TextView text = (TextView) dialog.findViewById(R.id.text);
            TextView text2 = (TextView) dialog.findViewById(R.id.text2);
            text.setText(getString(R.string.version) + "1.0.8");
            text2.setText(getString(R.string.email) + ": " + "support@vendor.example");
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        });

        // The handler hides the banner and returns false, so the touch is not consumed and other
        // handling of it still runs.
        imageViewClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                layoutNewMessage.setVisibility(View.GONE);
                return false;
            }
        });

        // While connected and not in a call, the banner title picks the screen: message, alarm or
        // poll. In demo mode without a connection only message and poll are handled. A
        // connection-error title matches none of them, so the click just hides the banner.
        layoutNewMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tcp != null && tcp.isConnectionUP && !inCall) {
                    if (slideTabsText.getText().toString().equals(getString(R.string.newMessage))) {
                        viewReceived(1);
                    } else if (slideTabsText.getText().toString().equals(getString(R.string.newAlarm))) {
                        viewReceived(2);
                    } else if (slideTabsText.getText().toString().equals(getString(R.string.newPoll))) {
                        viewReceived(3);
                    }
                } else {
                    if (AppParams.DEMO) {
                        if (slideTabsText.getText().toString().equals(getString(R.string.newMessage))) {
                            viewReceived(1);
                        } else if (slideTabsText.getText().toString().equals(getString(R.string.newPoll))) {
                            viewReceived(3);
                        }
                    }
                }
                layoutNewMessage.clearAnimation();
                layoutNewMessage.setVisibility(View.INVISIBLE);
            }

        });

        // Collapses or expands the menu column and flips the arrow icon; isMenuVisible records the
        // state.
        layoutSlideMenu = (LinearLayout) findViewById(R.id.layoutSlideMenu);
        layoutSlideMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMenuVisible) {
                    layoutMenu.setVisibility(View.GONE);
                    imageViewSlideMenu.setImageResource(R.drawable.arrow_left);
                    isMenuVisible = false;
                } else {
                    layoutMenu.setVisibility(View.VISIBLE);
                    imageViewSlideMenu.setImageResource(R.drawable.arrow_right);
                    isMenuVisible = true;
                }
            }
        });
        // TabHost starts a tab's activity when that tab first becomes current, so the Radio screen
        // is started here before Live is selected.
        tabHost.setCurrentTabByTag("Radio"); // do not remove; this is a little initialization trick;
        tabHost.setCurrentTabByTag("Live");
        buttonLive.setSelected(true);
        AppParams.crtTab = AppParams.Tabs.live;

        // One tick every 3000 ms, first after 3000 ms in demo mode or 1000 ms otherwise.
        // TimerMethod runs on the timer's thread and hands the work to the UI thread.
        tcpTimer = new Timer();
        tcpTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                TimerMethod();
            }
        }, (AppParams.DEMO ? 3000 : 1000), 3000);

        // The SAFENET theme hides the radio and recordings buttons regardless of NOSOUND.
        if (AppParams.theme == AppParams.Theme.SAFENET) {
            buttonRadio.setVisibility(View.GONE);
            buttonRecordings.setVisibility(View.GONE);
        }

        // Demo vehicles and positions reach the live screen here only if it has already registered
        // through setLiveActivity.
        if (AppParams.DEMO) {
            if (null != liveActivity) {
                liveActivity.vehiclesReceived(getAllVehicle());
                demoPositionsList();
            }
        }

        // Request the TCP connection shortly after start
        if (!AppParams.DEMO) {
            // TCPinit is delayed 100 ms on a timer thread. It only starts a ConnectTask, so no
            // network work runs on the main thread.
            Timer aTimer = new Timer();
            aTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    TCPinit();
                }
            }, 100);
        }

        // One receiver serves all three notification-click actions; onReceive tells them apart by
        // action name.
        IntentFilter alertClickedFilter = new IntentFilter("notification_alert_clicked_intent");
        IntentFilter messageClickedFilter = new IntentFilter("notification_message_clicked_intent");
        IntentFilter pollClickedFilter = new IntentFilter("notification_poll_clicked_intent");

        // Register the notification click receiver
        registerReceiver(mReceiver, alertClickedFilter);
        registerReceiver(mReceiver, messageClickedFilter);
        registerReceiver(mReceiver, pollClickedFilter);

        // The Intent names the service class; the binding itself uses the application context, as
        // the comment below describes.
        Intent bindIntent = new Intent(this, TCPService.class);
        // The service is bound to the application context. whenBackPressed unbinds it the same
        // way, since unbinding must use the same context.
        // In demo mode there is no server: no connection, whose loss would end the app.
        if (!AppParams.DEMO) getApplicationContext().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // type: 1 = message, 2 = alarm, 3 = poll
    private void viewReceived(int type) {
        // Each case selects one menu button, switches to its tab, records crtTab, hides the banner
        // and cancels that kind's notification, whose id is the icon resource id used in
        // createNotification. A type other than 1, 2 or 3 does nothing.
        switch (type) {
            case 1:
                layoutNewMessage.setVisibility(View.GONE);
                buttonText.setSelected(true);
                buttonAlarms.setSelected(false);
                buttonLive.setSelected(false);
                buttonRadio.setSelected(false);
                buttonRecordings.setSelected(false);
                buttonSetup.setSelected(false);
                buttonHistory.setSelected(false);
                tabHost.setCurrentTabByTag("Text");
                AppParams.crtTab = AppParams.Tabs.message;

                // This opens the conversation with the unit whose imei was last stored by setImei;
                // a sender missing from the vehicle list opens the list of last messages.
                Vehicle fromVehicle = getVehicle4Imei(getImei());
                if (fromVehicle != null) messageActivity.setScId(fromVehicle.sc_id);
                messageActivity.LASTMESSAGES = fromVehicle == null;
                messageActivity.getLastSMS();

                if (null != mNotificationManager) mNotificationManager.cancel(R.drawable.message);
                break;
            case 2:
                layoutNewMessage.setVisibility(View.GONE);
                buttonAlarms.setSelected(true);
                buttonText.setSelected(false);
                buttonLive.setSelected(false);
                buttonRadio.setSelected(false);
                buttonRecordings.setSelected(false);
                buttonSetup.setSelected(false);
                buttonHistory.setSelected(false);
                AppParams.crtTab = AppParams.Tabs.alarms;
                tabHost.setCurrentTabByTag("Alarms");

                if (null != mNotificationManager) mNotificationManager.cancel(R.drawable.alert);
                break;
            case 3:
                layoutNewMessage.setVisibility(View.GONE);
                buttonLive.setSelected(true);
                buttonText.setSelected(false);
                buttonAlarms.setSelected(false);
                buttonRadio.setSelected(false);
                buttonRecordings.setSelected(false);
                buttonSetup.setSelected(false);
                buttonHistory.setSelected(false);
                tabHost.setCurrentTabByTag("Live");
                AppParams.crtTab = AppParams.Tabs.live;
                if (null != mNotificationManager) mNotificationManager.cancel(R.drawable.poll);
                break;
        }
    }

    /**
     * Set only by the service connection callbacks; whenBackPressed unbinds only while it is true,
     * so it never unbinds twice.
     */
    private boolean isBound = false;

    /**
     * loads the demo positions from the assets
     */
    public void demoPositionsList() {

        // Each line of demo_positions.txt is split on '#'. Field 0 is ignored; fields 1 to 4 give
        // latitude, longitude, integer speed and address, so "a#30.1#-95.6#40#Main" yields lat
        // 30.1, lng -95.6, speed 40. A bad number throws NumberFormatException, which only the
        // IOException catch does not cover.
        AssetManager assetManager = res.getAssets();
        SM.Debug("TRY 2 OPEN demo_positions.txt");
        try {
            InputStream inputStream = assetManager.open("demo_positions.txt");
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            // Cleared first, so calling this again reloads the list instead of appending
            // duplicates.
            demoPositions.clear();
            while ((line = reader.readLine()) != null) {
                String[] s = line.split("#");
                HistPos p1 = new HistPos();
                p1.lat = Double.parseDouble(s[1]);
                p1.lng = Double.parseDouble(s[2]);
                p1.speed = Integer.parseInt(s[3]);
                p1.Address = s[4];
                demoPositions.add(p1);
            }
            // The HistPosmsg built from an empty TCPmsg serves only to call CalcHeadingForArray,
            // whose returned list replaces demoPositions.
            HistPosmsg histPosMsg = new HistPosmsg(new TCPmsg(new char[0]));
            demoPositions = histPosMsg.CalcHeadingForArray(demoPositions);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void whenBackPressed(AppParams.ActivityResult result) {

        // The timer is stopped first, so no tick can touch views or the connection while the
        // activity is being torn down.
        if (null != tcpTimer) {
            tcpTimer.cancel();
            tcpTimer.purge();
            tcpTimer = null;
        }

        // The field is cleared before the interrupt, so code that checks audioThread sees null
        // while the old thread stops.
        if (null != radioActivity.audioThread) {
            Thread tmpAudioThread = radioActivity.audioThread;
            radioActivity.audioThread = null;
            tmpAudioThread.interrupt();
        }

        if (mReceiver != null) unregisterReceiver(mReceiver);

        // Unbinding uses the application context, matching the context that bound the service in
        // onCreate.
        if (isBound) {
            getApplicationContext().unbindService(serviceConnection);
            isBound = false;
        }

        // All three notification ids are cleared: message, alert and poll, which are their icon
        // resource ids.
        if (null != mNotificationManager) {
            mNotificationManager.cancel(R.drawable.message);
            mNotificationManager.cancel(R.drawable.alert);
            mNotificationManager.cancel(R.drawable.poll);
        }

        // The result travels back in the activity's own launch intent, so the activity that
        // started this one can read it.
        getIntent().putExtra("result", result);
        setResult(RESULT_OK, getIntent());
        finish();

        // kill the process, except on logout, which returns to the login screen
        if (result != AppParams.ActivityResult.logout) {
            // Both killProcess and System.exit run for every result except logout.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    @Override
    public void changeLanguage() {
        // The same locale steps as onCreate, driven by the new AppParams.LANGUAGETMP.
        final Locale locale = new Locale(AppParams.LANGUAGETMP);
        Locale.setDefault(locale);
        final Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext()
                .getResources().getDisplayMetrics());

        // recreate every activity

        if (null != historyActivity && null != radioActivity) radioActivity.onCreate(radioActivity.savedInstanceState);
        // Re-running each child's onCreate with its saved state reloads its strings under the new
        // locale. Each call is skipped while its screen is null.
        if (null != messageActivity) messageActivity.onCreate(messageActivity.getSavedInstanceState());
        if (null != recordingsActivity) recordingsActivity.onCreate(recordingsActivity.savedInstanceState);
        if (null != alarmActivity) alarmActivity.onCreate(alarmActivity.getSavedInstanceState());
    }

    private void TimerMethod() {
        //This method is called directly by the timer
        //and runs in the same thread as the timer.

        //We call the method that will work with the UI
        //through the runOnUiThread method.
        if (!AppParams.DEMO) {
            // Live mode runs Timer_Tick, which checks the connection; demo mode runs
            // Timer_TickDemo, which moves the demo vehicles.
            runOnUiThread(Timer_Tick);
        } else {
            runOnUiThread(Timer_TickDemo);
        }
    }

    @Override
    public void updateDemoPosition() {
        // Takes the next demo position by a wrapping index: with 5 positions and demoPosition at
        // 7, entry 2 is used and the counter becomes 8. An empty list throws ArithmeticException
        // from the modulo.
        HistPos pos = demoPositions.get(demoPosition++ % demoPositions.size());
        SM.Debug("########### UPDATE");
        int iid = Integer.parseInt(getImei());
        // The vehicle is found by parsing the stored imei as an int. Its position is offset by
        // 0.0002 degrees in both axes and its speed raised by 2, so a point at 30.1, -95.6 becomes
        // 30.1002, -95.5998.
        getSuperVehHash().get((long) iid).SetNewPosition(pos.lat + 0.0002, pos.lng + 0.0002, Calendar.getInstance().getTime().getTime(), pos.speed + 2);
        setMess("Lat:" + String.format("%5f", pos.lat + 0.0002) + ", Lng:" + String.format("%5f", pos.lng + 0.0002));
        liveActivity.refreshMap();
    }

    /**
     * Hides or shows the whole menu column without changing isMenuVisible.
     */
    public void hideTabs() {
        layoutMenu.setVisibility(View.GONE);
    }

    public void showTabs() {
        layoutMenu.setVisibility(View.VISIBLE);
    }

    public final Runnable initTCPRUN = new Runnable() {
        @Override
        public void run() {
        }
    };

    private Runnable Timer_TickDemo = new Runnable() {
        public void run() {
            // Runs only while the Live tab is current and the demo vehicles exist, checked by key
            // 101.
            if (AppParams.crtTab == AppParams.Tabs.live && getSuperVehHash().containsKey(101L)) {
                HistPos pos = demoPositions.get(demoPosition++ % demoPositions.size()); // fake the truck update
                SM.Debug("########### UPDATE");
                // The counter is tested after it is incremented. With demoPosition going from 2 to
                // 3, 3 % 3 is 0, so vehicle 101 moves; on the other two of every three ticks
                // vehicle 102 moves.
                int iid = ((demoPosition % 3) == 0 ? 101 : 102); // rotate between the 2 vehicles
                SuperVehicle tmp = getSuperVehHash().get((long) iid);
                tmp.SetNewPosition(pos.lat, pos.lng, Calendar.getInstance().getTime().getTime(), pos.speed);
                liveActivity.refreshMap();
            }
        }
    };

    private Runnable Timer_Tick = new Runnable() {
        public void run() {

            // Nothing happens until the connection object has been obtained from the service.
            if (tcp != null) {

                if (!tcp.isConnectionUP) {

                    // While the connection is down, the banner turns into a persistent error
                    // notice with no close button.
                    slideTabsText.setText(getString(R.string.connectionError));
                    textViewNMFrom.setText(getString(R.string.tcpConnection));
                    textViewNMMessage.setText("");
                    imageViewPopUp.setImageResource(R.drawable.error);
                    layoutNewMessage.setVisibility(View.VISIBLE);
                    imageViewClose.setVisibility(View.INVISIBLE);

                    try {
                        // The radio screen is told "offline" only on the tick where the connection
                        // goes from up to down; an exception there is logged and ignored.
                        if (lastTCPstatus) {
                            radioActivity.UpdateEnableDisableButtons("offline");
                        }
                    } catch (Exception e) {
                        SM.Debug(e.toString());
                    }
                } else {
                    // While the vehicle list or the radio list is still empty, each tick sends a
                    // new request (command 2 with the user id, command 3), so requests repeat
                    // every three seconds until data arrives.
                    if (getAllVehicle().size() == 0)
                        new ConnectTask().execute("2", "" + AppParams.USERID);
                    if (radioActivity != null && AppParams.listRadios.size() == 0)
                        new ConnectTask().execute("3");

                    // A connected tick hides the banner, including any SMS, alarm or poll notice
                    // showing at that moment.
                    layoutNewMessage.setVisibility(View.INVISIBLE);
                }
                // Recorded for the next tick's up-to-down check.
                lastTCPstatus = tcp.isConnectionUP;
            }
        }
    };

    /**
     * Background version of tcpParser: it fetches the service's message parser and, if there is
     * one, installs the listener. It does not fetch the connection.
     */
    public class connectParserTask extends AsyncTask<String, Void, TCPhandler> {

        @Override
        protected TCPhandler doInBackground(String... params) {
            if (myService != null)
                tcpParser = myService.getTCPmsgParser();

            SM.Debug("connectParserTask", "tcpParser is : " + (tcpParser == null ? "null" : "not null"));

            if (tcpParser != null) {
                SM.Debug("## tcpParser != null ", "#### call tcpParserListener(");
                tcpParserListener();
            }
            return null;
        }

    }

    /**
     * Runs one server request off the main thread. params[0] is a numeric command code and the
     * other params are its arguments as strings. For example, execute("9", "17") calls
     * getAlarms(17). Unknown codes do nothing, and a non-numeric code throws NumberFormatException
     * inside the background task.
     */
    protected class ConnectTask extends AsyncTask<String, Void, TCPhandler> {

        @Override
        protected TCPhandler doInBackground(String... params) {

            switch (Integer.parseInt(params[0])) {

                case 2:
                    getVehicles(Integer.parseInt(params[1]));
                    break;

                case 3:
                    getRadiosList();
                    break;

                case 4:
                    getLastPositions(Integer.parseInt(params[1]));
                    break;

                case 5:
                    getLastSMSs(Integer.parseInt(params[1]));
                    break;

                case 6:
                    // Same as the parse on the next line; any exception here is swallowed.
                    try {
                        Long.parseLong(params[2]);
                    } catch (Exception ex) {

                    }
                    // Command 6: params[1] is an int id and params[2] a long value passed to
                    // getRecentSMSs.
                    getRecentSMSs(Integer.parseInt(params[1]), Long.parseLong(params[2]));
                    break;

                case 24:

                    // Command 24: params[1] and params[3] pass through as strings, params[2] as an
                    // int.
                    sendSMS(params[1], Integer.parseInt(params[2]), params[3]);
                    break;

                // Command 8 takes four integer arguments. Unlike most other commands, a bad or
                // missing argument is caught and logged here.
                case 8:
                    try {
                        SM.Debug(params[1] + " | " + params[2] + " | " + params[3] + " | " + params[4]);

                        setVehicleStatus(Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]), Integer.parseInt(params[4]));
                    } catch (Exception ex) {
                        SM.Exception("Paramas -> setVehicleStatus", "EXCeption ex " + ex.toString());
                    }
                    break;

                case 9:

                    getAlarms(Integer.parseInt(params[1]));
                    break;
                case 10:

                    sendAlarmAcknowledge(Integer.parseInt(params[1]), Integer.parseInt(params[2]), params[3]);
                    break;
                case 11:

                    // Command 11: an int id and two long bounds passed to getHistoryPositions.
                    getHistoryPositions(Integer.parseInt(params[1]), Long.parseLong(params[2]), Long.parseLong(params[3]));
                    break;

                // Command 678 only fetches the connection object from the service; it stays
                // unchanged while the service is unbound.
                case 678:
                    SM.Exception("TCP CONNECTION REQ!!!");
                    if (myService != null) {

                        tcp = myService.getTCPConnection();
                        SM.Exception("TCP is not null!!!");
                    }
                    break;
            }
            return null;
        }
    }

    /**
     * Tracks the binding to TCPService. The service is stored, the binding marked, and the parser
     * and connection picked up as soon as the service connects.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            SM.Debug("Service is disconnected");
            isBound = false;
            myService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            SM.Debug("Service is connected");
            // The binder is cast to TCPService's local binder to reach the service object
            // directly.
            TCPService.TCPBinder mLocalBinder = (TCPService.TCPBinder) service;
            myService = mLocalBinder.getService();
            isBound = true;
            tcpParser();
        }
    };

    /**
     * Asynchronous: the connection is fetched by ConnectTask command 678.
     */
    public void TCPinit() {
        SM.Debug("#### TCP INIT ####");
        new ConnectTask().execute("678");
    }

    /**
     * Takes both the parser and the connection from the service, then installs the listener. It is
     * called when the service connects and again after recreateTCPConnection.
     */
    public void tcpParser() {
        SM.Debug("TCP PARSER ", "connectParserTask().execute &&  myService is : " + (myService == null ? " null " : " not null"));
        if (myService != null) {
            tcpParser = myService.getTCPmsgParser();
            tcp = myService.getTCPConnection();
        }

        SM.Debug("connectParserTask", "tcpParser is : " + (tcpParser == null ? "null" : "not null"));
        if (tcpParser != null) {
            SM.Debug("## tcpParser != null ", "#### call tcpParserListener(");
            tcpParserListener();
        }
    }

    /**
     * Existing listeners are cleared first, so calling this again after a reconnect leaves one
     * listener instead of stacking duplicates that would handle each message twice.
     */
    public void tcpParserListener() {
        SM.Debug("ADDING TCP Listener", "NEW TCP Listener");
        tcpParser.clearITCPListeners();
        tcpParser.addTCPListener(new ITCPListener() {

            // Updates the polled vehicle's position, records the sender and coordinates for the
            // banner, and finally posts the poll banner. The banner is posted even when the imei
            // matches no known vehicle.
            public void onPollReceived(TCPEvent event) {
                // Poll
                final TCPmsg message = event.msg();
                SM.Debug("Got POLL GPS message");
                GPSmsg pollMSG = new GPSmsg(message);

                // setImei and setMess must come before the banner post at the end, which reads
                // them.
                setImei(Long.toString(pollMSG.gpsValue.imei));
                setMess("LAT:" + Double.toString(pollMSG.gpsValue.lat) + "  LNG:" + Double.toString(pollMSG.gpsValue.lng));

                SM.Debug("Got new Poll pos data:" + pollMSG.data);
                if (getSuperVehHash().get(pollMSG.gpsValue.imei) != null) {

                    getSuperVehHash().get(pollMSG.gpsValue.imei).SetNewPosition(pollMSG.gpsValue.lat, pollMSG.gpsValue.lng, pollMSG.gpsValue.timeGMT, pollMSG.gpsValue.speed);

                    // needUpdate marks a vehicle as already shown by a poll. firstLocationUpdate
                    // is true only the first time, and only then is the vehicle's list index
                    // looked up.
                    boolean firstLocationUpdate = false;
                    if (!getSuperVehHash().get(pollMSG.gpsValue.imei).needUpdate) {
                        getSuperVehHash().get(pollMSG.gpsValue.imei).needUpdate = true;
                        firstLocationUpdate = true;
                    }

                    // Update UI if on Live tab
                    if ((getSuperVehHash().get(pollMSG.gpsValue.imei).needUpdate) && AppParams.crtTab == AppParams.Tabs.live) {
                        try {
                            // The index is the vehicle's position in getAllVehicle. If the loop
                            // finds no match it ends at size(), which is sent as -1. A repeat poll
                            // also sends -1. With three vehicles and the match second, index 1 is
                            // sent.
                            int indx = 0;
                            if (firstLocationUpdate) {
                                for (Vehicle item : getAllVehicle()) {
                                    if (0 == item.imei.compareTo(Long.toString(pollMSG.gpsValue.imei))) {
                                        break;
                                    }
                                    indx++;
                                }
                            } else indx = -1;

                            if (null != liveActivity) {
                                if (indx != getAllVehicle().size()) {
                                    liveActivity.pollReceived(indx, pollMSG.gpsValue.lat, pollMSG.gpsValue.lng);
                                } else {
                                    liveActivity.pollReceived(-1, pollMSG.gpsValue.lat, pollMSG.gpsValue.lng);
                                }
                            }

                        } catch (Exception ex) {
                            SM.Debug("Error load hash:" + ex.toString());
                        }
                    }
                }
                myHandler.post(UpdateResultsPoll);
            }

            public void onGPSReceived(TCPEvent event) {
                // GPS
                final TCPmsg message = event.msg();
                SM.Debug("Got GPS message");
                GPSmsg gpsMSG = new GPSmsg(message);

                // Reports from an imei missing from the super-vehicle hash are ignored. Known
                // vehicles are moved and the map is redrawn only while the Live tab is current.
                if (getSuperVehHash().get(gpsMSG.gpsValue.imei) != null) {
                    getSuperVehHash().get(gpsMSG.gpsValue.imei).SetNewPosition(gpsMSG.gpsValue.lat, gpsMSG.gpsValue.lng, gpsMSG.gpsValue.timeGMT, gpsMSG.gpsValue.speed);
                    if (AppParams.crtTab == AppParams.Tabs.live) {
                        SM.Debug("currentActivity instanceof LiveActivity");

                        try {
                            if (liveActivity != null) {
                                liveActivity.refreshMap();
                            }
                        } catch (Exception ex) {
                            SM.Debug("Error load hash:" + ex.toString());
                        }
                    }
                }
            }

            public void onSMSReceived(TCPEvent event) {
                // SMS
                final TCPmsg message = event.msg();

                // SMS lists reach the messages screen only while its tab is current. Parse errors
                // are logged, not passed on.
                try {
                    SMSmsg messageList = new SMSmsg(message);
                    SM.Debug("am primit lista cu primele SMSuri");
                    if (AppParams.crtTab == AppParams.Tabs.message) {

                        if (null != messageActivity) {
                            messageActivity.updateSMS(messageList.smsList);
                        }
                    }
                } catch (Exception e) {
                    SM.Debug("Error on smsRecived:" + e.toString());
                }
            }

            public void onVehiclesReceived(TCPEvent event) {
                //  Vehicles
                final TCPmsg message = event.msg();
                VehMSG vehicleMSG = new VehMSG(message);

                SM.Debug("### Vehicle Received ###", "Received " + vehicleMSG.vehList.size() + " vehicles");

                    try {

                        // Every received vehicle gets a fresh SuperVehicle, replacing any stored
                        // position under the same imei. Entries for vehicles missing from the new
                        // list stay in both hashes.
                        for (Vehicle veh : vehicleMSG.vehList) {
                            SuperVehicle supV = new SuperVehicle(veh.sc_id, veh.imei, veh.lp, veh.name, veh.driver_id, veh.time_route, veh.GPS_reporting_interval, veh.is_stolen);
                            getSuperVehHash().put(Long.valueOf(veh.imei), supV);
                            getVehHashByScId().put(veh.sc_id, veh);
                        }
                        SM.Debug(" #$############# " + getSuperVehHash().size() + " \nVEH " + vehicleMSG.vehList.size());
                    } catch (Exception ex) {
                        SM.Debug("Error load hash:" + ex.toString());
                    }
                // The live screen gets the list while its tab is current, or once, on the first
                // list, from any tab.
                if (AppParams.crtTab == AppParams.Tabs.live) {
                    SM.Debug("currentActivity instanceof LiveActivity");
                    if (liveActivity != null) {
                        liveActivity.vehiclesReceived(vehicleMSG.vehList);
                    }
                } else if (firstGetVehs) {
                    liveActivity.vehiclesReceived(vehicleMSG.vehList);
                    firstGetVehs = false;
                }

                if (AppParams.crtTab == AppParams.Tabs.message) {
                    SM.Debug("currentActivity instanceof MessagesActivity");
                    if (null != messageActivity) {
                        messageActivity.updateVehicles(vehicleMSG.vehList);
                    }
                }
                // The shared list is replaced last, so getAllVehicle still returns the previous
                // list during the updates above.
                setAllVehicle(vehicleMSG.vehList);
            }

            public void onLastSMSsReceived(TCPEvent event) {
                // Last N SMS
                final TCPmsg message = event.msg();
                try {
                    SMSmsg messageList = new SMSmsg(message);
                    SM.Debug("am primit lista cu primele SMSuri");
                    if (AppParams.crtTab == AppParams.Tabs.message) {

                        if (null != messageActivity) {
                            messageActivity.updateSMS(messageList.smsList);

                        }
                    }
                } catch (Exception e) {
                    SM.Debug("Error on lastSMSRecived:" + e.toString());
                }
            }

            public void onAlarmsReceived(TCPEvent event) {
                // Alarms
                final TCPmsg message = event.msg();
                // Alarm lists are delivered only while the Alarms tab is current; otherwise the
                // list is dropped.
                AlarmMSG messageItem = new AlarmMSG(message);
                SM.Debug("am primit lista cu Alarme");
                if (AppParams.crtTab == AppParams.Tabs.alarms) {
                    SM.Debug("currentActivity instanceof AlarmActivity");
                    if (null != alarmActivity) {
                        alarmActivity.updateAlarms(messageItem.alarmList);
                    }
                }
            }

            public void onAlarmAckReceived(TCPEvent event) {
                //  Alarm Ack
                final TCPmsg message = event.msg();
                SM.Debug("Got alarmACK :" + message.allData);

                // The first '#' field is a numeric flag. Only 1 makes the alarms screen refresh
                // its acknowledgements, and only while its tab is current.
                String parts[] = message.data.split("#");
                if (Integer.parseInt(parts[0]) == 1) {
                    if (AppParams.crtTab == AppParams.Tabs.alarms) {
                        if (null != alarmActivity) {
                            alarmActivity.updateACK();
                        }
                    }
                }
            }

            public void onSMSAckReceived(TCPEvent event) {
                //  Confirm SMS
                final TCPmsg message = event.msg();
                SMSmsg messageItem = new SMSmsg(message);
                SM.Debug("Got smsComfirm msg.data:" + message.data);

                if (null != messageActivity) {
                    // The first '#' field of the parsed data and the message's seqID are passed to
                    // the messages screen, whatever tab is current.
                    messageActivity.confirmSMS(messageItem.data.split("#")[0], message.seqID);
                }
            }

            public void onNewSMSReceived(TCPEvent event) {
                //  New SMS
                final TCPmsg message = event.msg();
                SM.Debug("Got smsNew :" + message.allData);

                // The data is "imei#text" split on '#'. smsText is only the part before the next
                // '#', and a reply without a second field throws ArrayIndexOutOfBoundsException.
                String parts[] = message.data.split("#");
                String masterID = parts[0];
                String smsText = parts[1];

                SM.Debug("Unit imei:" + masterID);
                SM.Debug("Message:" + smsText);

                setImei(masterID);
                setMess(smsText);
                // The time defaults to now in seconds. When seqID has a second part after '.',
                // that part is read as milliseconds, converted to seconds and reduced by 100:
                // "3.250000" gives 250 - 100 = 150. A seqID that cannot be parsed keeps the
                // default.
                long smsGMT = Calendar.getInstance().getTimeInMillis() / 1000;
                try {
                    String parts2[] = message.seqID.replace('.', '#').split("#");
                    smsGMT = Long.parseLong(parts2[1]) / 1000 - 100;
                } catch (Exception ex) {

                }
                // Index 2 is the Radio tab. There only the notification is raised; on any other
                // tab the banner is shown as well.
                int cTab = tabHost.getCurrentTab();

                if (cTab != 2) // radio
                {
                    myHandler.post(UpdateResults);
                } else {
                    myHandler.post(() -> createNotification(1));
                }

                // The new message is added to the open conversation only while the Text tab is
                // current.
                if (AppParams.crtTab == AppParams.Tabs.message) {

                    if (null != messageActivity) {

                        SM.Debug("currentActivity instanceof MessagesActivity - newSMS" + " | " + parts[0] + " | " + parts[1]);
                        messageActivity.newSMS(parts[0], parts[1], smsGMT);
                    }
                }
            }

            public void onRecordingPlayReceived(TCPEvent event) {
                //  Recording play
                final TCPmsg message = event.msg();

                SM.Debug("Got PlayRec :" + message.allData);
                // Play replies reach the recordings screen unless sound is off.
                if (!NOSOUND) {
                    SM.Debug("Recording Play file ID:" + message.data);

                    if (AppParams.crtTab == AppParams.Tabs.recordings) {

                        String fn = message.data;

                        // The reply data is a file id, possibly with '#' separators, which are
                        // stripped before parsing. "#42#" plays file 42, and a non-numeric id is
                        // logged.
                        fn = fn.replace("#", "");
                        long fid = 0;
                        try {
                            fid = Long.parseLong(fn);
                            if (null != recordingsActivity) {
                                recordingsActivity.PlayRecording(fid);
                            }
                        } catch (Exception ex) {
                            SM.Exception(ex.toString());
                        }
                    }
                }
            }

            public void onLastPositionsReceived(TCPEvent event) {
                // Last Positions
                final TCPmsg message = event.msg();
                SM.Debug("Got last pos");
                LastPosmsg lastPos = new LastPosmsg(message);

                // Known vehicles take the reported position, address and on flag. The map is then
                // redrawn whatever tab is current.
                for (LastPos pos : lastPos.PosList) {
                    if (getSuperVehHash().get(pos.imei) != null) {
                        getSuperVehHash().get(pos.imei).SetDataFromLastPos(pos.lat, pos.lng, pos.timeGMT, pos.speed, pos.Address, pos.isON);
                    }
                }
                if (liveActivity != null) {
                    liveActivity.refreshMap();
                }

            }

            public void onHistoryPositionsCountReceived(TCPEvent event) {
                // Count positions
                final TCPmsg message = event.msg();
                SM.Debug("Got POS Count");
                HistCountmsg histCNTM = new HistCountmsg(message);

                SM.Debug("Message Count:" + histCNTM.histcountValue.count);
                // At 2000 or more positions the history screen, if current, stops waiting and
                // shows that the track cannot be displayed. onHistoryPositionsReceived applies the
                // same 2000 limit.
                if (histCNTM.histcountValue.count >= 2000) {
                    if (AppParams.crtTab == AppParams.Tabs.history) {
                        SM.Debug("currentActivity instanceof HistoryActivity");
                        try {
                            if (null != historyActivity) {

                                historyActivity.UpdateCancel();

                                historyActivity.UpdateUnableDisp();
                            }
                        } catch (Exception e) {
                            SM.Debug("Error load hash:" + e);
                        }
                    }
                }
            }

            public void onHistoryPositionsReceived(TCPEvent event) {
                // History
                final TCPmsg message = event.msg();
                SM.Debug("Got HistoryPos :" + message.allData);

                // While dropAllData is set, every history chunk is ignored.
                if (!dropAllData) {
                    final HistPosmsg histPos = new HistPosmsg(message);
                    Boolean SHOWDATA = true;
                    try {
                        for (HistPos ps : histPos.PosList) {
                            HistPosList.add(ps);
                        }

                        SM.Debug("tmpHist seqID:" + histPos.seqID);
                        // seqID is "chunk.total". In "2.3", chunk 2 of 3 sets flag index 1, and
                        // the list is shown only once all three flags are true. A total of 0 means
                        // a single reply that is shown at once. Flags are created only when
                        // firstHistData is true as the chunk arrives.
                        int crtMSG = Integer.parseInt(histPos.seqID.substring(0, histPos.seqID.indexOf('.')));
                        int maxMSG = Integer.parseInt(histPos.seqID.substring(histPos.seqID.indexOf('.') + 1));
                        if (maxMSG != 0) {
                            if (firstHistData) {
                                for (int i = 0; i < maxMSG; i++) {
                                    try {
                                        HistMsgList.add(false);
                                    } catch (Exception ex) {
                                        SM.Debug("Error on init hashTable:" + ex);
                                        break;
                                    }
                                }
                                firstHistData = false;
                            }
                            // A chunk number outside the flag list throws here; the catch logs it
                            // and leaves SHOWDATA as it was at that point.
                            HistMsgList.set(crtMSG - 1, true);
                            for (int i = 0; i < maxMSG; i++) {
                                if (!HistMsgList.get(i)) {
                                    SHOWDATA = false;
                                    break;
                                }
                            }
                        } else SHOWDATA = true;
                    } catch (Exception e) {
                        SM.Debug("Error on parse: " + e);
                    }

                    if (SHOWDATA) {
                        // Positions from all chunks are sorted oldest first by timeGMT before
                        // display.
                        Collections.sort(HistPosList, (o1, o2) -> {
                            long x1 = o1.timeGMT;
                            long x2 = o2.timeGMT;
                            if (x1 < x2) return -1;
                            if (x1 == x2) return 0;
                            return 1;
                        });

                        if (AppParams.crtTab == AppParams.Tabs.history) {
                            try {
                                if (null != historyActivity) {
                                    historyActivity.UpdateCancel();
                                    // The pauses of 101 ms and 100 ms space out the calls to the
                                    // history screen, and they block the thread that delivers this
                                    // message.
                                    Thread.sleep(101);
                                    if (HistPosList.size() < 2000) {
                                        // The count is updated except when the whole result is one
                                        // position with timeGMT 0. Below 2000 positions the map is
                                        // drawn; otherwise the screen shows it cannot display
                                        // them.
                                        if (HistPosList.size() != 1 || HistPosList.get(0).timeGMT != 0)
                                            historyActivity.UpdateNrPos(HistPosList.size());
                                        Thread.sleep(100);
                                        historyActivity.UpdateMap();
                                    } else historyActivity.UpdateUnableDisp();
                                }
                            } catch (Exception ex) {
                                SM.Debug("Error load hash: " + ex);
                            }
                        }

                        SM.Debug("Got HistPost msg.data: " + message.data);
                    }
                } else SM.Debug("Drop history data");
            }

            public void onContactsListReceived(TCPEvent event) {
                //  Contact Lists
            }

            public void onRadioMsgReceived(TCPEvent event) {
                // Radio messaging
                SM.Debug("#### RadioMsgRecv");
                final TCPmsg message = event.msg();
                RadioMSG rMSG = new RadioMSG(message);

                // Everything up to the unit status broadcast is skipped when NOSOUND is true.
                if (!NOSOUND) {
                    if (radioActivity != null && rMSG.zac != null) {
                        for (RadioGW rr : allRadios) {
                            // A zone and channel update is stored on the matching gateway and in
                            // AppParams.crtZoneAndChannel, then announced with broadcast "204",
                            // while radioActivity exists, whatever tab is current.
                            if (rr.GW_ID == rMSG.zac.gwID && rr.ID == rMSG.zac.rgwID) {
                                rr.lastZoneNr = rMSG.zac.zoneNr;
                                rr.lastChannelNr = rMSG.zac.channelNr;
                            }
                        }
                        AppParams.crtZoneAndChannel = rMSG.zac;
                        notifyBroadcast("204");
                        SM.Debug("Received from Apps -> UpdateZoneCH(" + rMSG.zac.rgwID + "," + rMSG.zac.gwID + "," + rMSG.zac.zoneNr + "," + rMSG.zac.channelNr + ")");
                    }

                    // On the radio tab the screen gets the gateway list, online status and call
                    // updates directly. Status and call changes apply only when they concern
                    // crtRadio.
                    if (AppParams.crtTab == AppParams.Tabs.radio) {
                        SM.Debug("#### RadioActivity");
                        crtActivity = RADIO;
                        SM.Debug("## " + (rMSG.RadioGWList != null ? "RadioGWList" + rMSG.RadioGWList.size() : "RadioGWList = null"));
                        SM.Debug("## " + (rMSG.zac != null ? "zac" + rMSG.zac : "zac = null"));
                        SM.Debug("## " + (rMSG.rStatus != null ? "rStatus" + rMSG.rStatus : "rStatus = null"));

                        if (radioActivity != null && rMSG.RadioGWList != null) {
                            radioActivity.UpdateRadios(rMSG.RadioGWList);
                            SM.Debug("Received from Apps -> UpdateRadios( count:" + rMSG.RadioGWList.size() + ")");
                        }

                        if (radioActivity != null && rMSG.rStatus != null) {
                            for (RadioGW rr : allRadios) {
                                if (rr.GW_ID == rMSG.rStatus.gwID && rr.ID == rMSG.rStatus.rgwID) {
                                    rr.isOnline = rMSG.rStatus.status == 1;
                                }
                            }
                            SM.Debug("Received from Apps -> UpdateRadioStatus(" + rMSG.rStatus.rgwID + "," + rMSG.rStatus.gwID + "," + rMSG.rStatus.status + ")");
                            if (crtRadio != null && crtRadio.GW_ID == rMSG.rStatus.gwID && crtRadio.ID == rMSG.rStatus.rgwID) {
                                radioActivity.UpdateRadioStatus(rMSG.rStatus.status);
                            }
                        }

                        if (radioActivity != null && rMSG.incCall != null) {
                            SM.Debug("Received from Apps -> UpdateBroadcastCall(" + rMSG.incCall.Imei + "," + rMSG.incCall.callType + "," + rMSG.incCall.groupId + ")");
                            // A call on a gateway other than crtRadio makes that gateway current
                            // and sends broadcast "888". If no gateway matches, crtRadio stays
                            // unchanged.
                            if (crtRadio != null && (crtRadio.GW_ID != rMSG.incCall.gwID || crtRadio.ID != rMSG.incCall.rgwID)) {
                                // for multiple radios switch the active one based on GW_ID and ID
                                for (RadioGW rg : allRadios) {
                                    if (rg.GW_ID == rMSG.incCall.gwID && rg.ID == rMSG.incCall.rgwID) {
                                        crtRadio = rg;
                                        notifyBroadcast("888");
                                        break;
                                    }
                                }
                            }
                            if (crtRadio != null) {
                                // Call status 3 ends the call; any other status marks a call in
                                // progress, which the banner click checks.
                                if (rMSG.incCall.callStatus == 3) inCall = false;
                                else inCall = true;
                                radioActivity.UpdateBroadcastCall(rMSG.incCall.Imei, rMSG.incCall.callType, rMSG.incCall.groupId, rMSG.incCall.callStatus);
                            }
                        }
                    } else {
                        // Off the radio tab, calls still switch crtRadio and update inCall. When a
                        // call ends on the recordings tab while nothing is playing
                        // (playingPosition below 0), the recordings are requested again.
                        if (rMSG.incCall != null) {
                            crtActivity = 0;
                            SM.Debug("Received from Apps -> UpdateBroadcastCall(" + rMSG.incCall.Imei + "," + rMSG.incCall.callType + "," + rMSG.incCall.groupId + ")");

                            if (crtRadio != null && (crtRadio.GW_ID != rMSG.incCall.gwID || crtRadio.ID != rMSG.incCall.rgwID)) {
                                // for multiple radios switch the active one based on GW_ID and ID
                                for (RadioGW rg : allRadios) {
                                    if (rg.GW_ID == rMSG.incCall.gwID && rg.ID == rMSG.incCall.rgwID) {
                                        crtRadio = rg;
                                        notifyBroadcast("888");
                                        break;
                                    }
                                }
                            }
                            if (crtRadio != null) {
                                if (rMSG.incCall.callStatus == 3) {
                                    inCall = false;
                                    if (AppParams.crtTab == AppParams.Tabs.recordings && null != recordingsActivity) {
                                        if (recordingsActivity.playingPosition < 0) {
                                            getRecordings(crtRadio.GW_ID, crtRadio.ID);
                                        }
                                    }
                                } else inCall = true;
                                radioActivity.UpdateBroadcastCall(rMSG.incCall.Imei, rMSG.incCall.callType, rMSG.incCall.groupId, rMSG.incCall.callStatus);
                            }
                        }
                        // Off the radio tab, gateway lists, zone and channel changes and status
                        // changes are still forwarded to the radio screen, if it exists.
                        if (rMSG.RadioGWList != null && radioActivity != null)
                            radioActivity.UpdateRadios(rMSG.RadioGWList);
                        if (rMSG.zac != null && radioActivity != null)
                            radioActivity.UpdateZoneCH(rMSG.zac.rgwID, rMSG.zac.gwID, rMSG.zac.zoneNr, rMSG.zac.channelNr);
                        if (rMSG.rStatus != null && radioActivity != null) {
                            for (RadioGW rr : allRadios) {
                                if (rr.GW_ID == rMSG.rStatus.gwID && rr.ID == rMSG.rStatus.rgwID) {
                                    rr.isOnline = rMSG.rStatus.status == 1;
                                }
                            }
                            if (crtRadio != null && crtRadio.GW_ID == rMSG.rStatus.gwID && crtRadio.ID == rMSG.rStatus.rgwID)
                                radioActivity.UpdateRadioStatus(rMSG.rStatus.status);
                        }
                    }

                    // allRadios is only assigned when a message carries a RadioGWList. Before the
                    // first one arrives, the loops above iterate an empty list.
                    if (rMSG.RadioGWList != null) {
                        // Once a gateway list is stored, crtRadio defaults to its first entry,
                        // with broadcast "888", only when no gateway was current before.
                        allRadios = rMSG.RadioGWList;
                        if (crtRadio == null) {
                            crtRadio = allRadios.get(0);
                            SM.Debug("rmsg set 0 crtRadio" + " GW_ID:" + crtRadio.GW_ID + " ID:" + crtRadio.ID + ")");
                            notifyBroadcast("888");
                        }
                    }
                    // A zone and channel update also makes its gateway current, without a
                    // broadcast.
                    if (rMSG.zac != null) {
                        for (RadioGW rr : allRadios) {
                            if (rr.GW_ID == rMSG.zac.gwID && rr.ID == rMSG.zac.rgwID) {
                                crtRadio = rr;
                            }
                        }
                    }

                    // On the recordings tab a new gateway list triggers a recordings request for
                    // the current gateway.
                    if (AppParams.crtTab == AppParams.Tabs.recordings) {
                        if (null != recordingsActivity) {
                            if (null != rMSG.RadioGWList) {
                                SM.Debug("GetRecordings Request + crtRadio:" + crtRadio.toString());
                                getRecordings(crtRadio.GW_ID, crtRadio.ID);
                            }
                        }
                    }
                }
                // Unit status is sent as broadcast "250" with "imei#status" in the unitStatus
                // extra, even when NOSOUND is set.
                if (null != rMSG.suStatus) {
                    SM.Debug("ENABLED/DISABLED " + rMSG.suStatus);
                    notifyBroadcast("250", rMSG.suStatus.imei + "#" + rMSG.suStatus.status);
                } else SM.Debug("SUStatus is null");
            }

            public void alarmLiveRecv(TCPEvent event) {
                // Alarm
                final TCPmsg message = event.msg();
                SM.Debug("Got alarmNew :" + message.allData);

                // The data is "imei#detail". On the Alarms tab the full alarm list is requested
                // again, instead of adding this entry to it.
                String parts[] = message.data.split("#");
                String masterID = parts[0];
                SM.Debug("Unit imei:" + parts[0]);

                if (AppParams.crtTab == AppParams.Tabs.alarms) {
                    SM.Debug("currentActivity instanceof AlarmActivity - NewSMS | " + parts[0] + " | " + parts[1]);
                    getAlarms(AppParams.USERID);
                }

                // Index 5 is the Setup tab. There the banner and notification are suppressed, and
                // so is the live-map emergency update.
                int cTab = tabHost.getCurrentTab();

                if (cTab != 5) // setup
                {
                    setImei(masterID);

                    // opCode picks the banner text; any code not listed is shown as "emergency".
                    switch (message.opCode) {
                        case 135: // Speed
                            setMess("speed " + parts[1]);
                            break;

                        case 136: // Landmark
                            setMess("landmark " + parts[1]);
                            break;

                        case 137: // Zone
                            setMess("zone " + parts[1]);
                            break;

                        case 138: // Emergency
                            setMess("emergency");
                            break;

                        case 140: // Telemetry
                            setMess("telemetry " + parts[1]);
                            break;

                        default:
                            setMess("emergency");
                            break;
                    }

                    myHandler.post(UpdateResultsAlarm);
                    // For the emergency code 138 on the Live tab, the live screen gets the
                    // vehicle's stored position. The index is worked out as in onPollReceived:
                    // looked up once per vehicle, otherwise -1.
                    if (message.opCode == 138 && AppParams.crtTab == AppParams.Tabs.live) {

                        if (getSuperVehHash().get(Long.parseLong(masterID)) != null) {
                            boolean firstAl = false;
                            if (!getSuperVehHash().get(Long.parseLong(masterID)).needUpdate) {
                                getSuperVehHash().get(Long.parseLong(masterID)).needUpdate = true;
                                firstAl = true;
                            }

                            try {

                                int indx = 0;
                                if (firstAl) {
                                    for (Vehicle item : getAllVehicle()) {
                                        if (0 == item.imei.compareTo(masterID)) {
                                            break;
                                        }
                                        indx++;
                                    }
                                } else indx = -1;

                                if (null != liveActivity) {
                                    if (indx != getAllVehicle().size()) {
                                        liveActivity.emergencyAlarmReceived(indx, getSuperVehHash().get(Long.parseLong(masterID)).lat, getSuperVehHash().get(Long.parseLong(masterID)).lng);
                                    } else {
                                        liveActivity.emergencyAlarmReceived(-1, getSuperVehHash().get(Long.parseLong(masterID)).lat, getSuperVehHash().get(Long.parseLong(masterID)).lng);
                                    }
                                }

                            } catch (Exception ex) {
                                SM.Debug("Error load hash: " + ex);
                            }
                        }
                    }
                }
            }

            public void onRecordingsListReceived(TCPEvent event) {
                // Recordings
                final TCPmsg message = event.msg();
                RecordMSG ml = new RecordMSG(message);

                SM.Debug("am primit lista cu Recording");
                if (AppParams.crtTab == AppParams.Tabs.recordings) {
                    for (Recording rc : ml.recordList) {
                        // Entries with typeID 1 are named after the logged-in user. Others take
                        // the name of the vehicle whose imei key equals subID and keep their own
                        // name when none matches.
                        if (rc.typeID == 1)
                            rc.NameForDisplay = AppParams.USERNAME;
                        else {
                            if (getSuperVehHash().get((long) rc.subID) != null) {
                                rc.NameForDisplay = getSuperVehHash().get((long) rc.subID).name;
                            }
                        }
                    }
                    // The list is shared through AppParams and announced with broadcast "227",
                    // only while the recordings tab is current.
                    AppParams.recordings = ml.recordList;
                    notifyBroadcast("227");
                }
            }

            public void onConnectionReplyReceived(TCPEvent event) {

            }

            public void onPONGReceived() {

            }

            public void onTCPConnectionUp(boolean isUP) {

            }

            public void onTCPConnectionStatusReceived(boolean connectionUP, boolean isOn) {

            }

            public void onTCPConnectionDown(boolean isDown) {
                // Losing the connection ends the app through whenBackPressed with the tcpDown
                // result, which is not logout, so the process is killed there.
                whenBackPressed(AppParams.ActivityResult.tcpDown);
                notifyBroadcast("677");
            }

            public void onTextMessagesListReceived(TCPEvent event) {

            }

            public void onLoginReceived(TCPEvent event) {

            }

        });
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            // Notification taps open the matching screen through viewReceived; they are ignored
            // while the Radio tab (index 2) is current.
            if (str.equals("notification_message_clicked_intent") && tabHost.getCurrentTab() != 2) {
                viewReceived(1);
            } else if (intent.getAction().equals("notification_alert_clicked_intent") && tabHost.getCurrentTab() != 2) {
                viewReceived(2);
            } else if (intent.getAction().equals("notification_poll_clicked_intent") && tabHost.getCurrentTab() != 2) {
                viewReceived(3);
            }
        }
    };


    /**
     * Shows the alarm banner and raises an alarm notification, only when a connection exists and
     * not in demo mode. The sender is the vehicle name for the stored imei, or the imei itself
     * when no vehicle matches. Any exception is logged.
     */
    public void updateResultsAlarmInUi(String animationName) {
        // Alarm
        if (tcp != null && !AppParams.DEMO) {
            try {
                activePopupType = MsgType.ALARM;
                imageViewPopUp.setImageResource(R.drawable.siren_on);
                slideTabsText.setText(getString(R.string.newAlarm));
                if (getVehicle4Imei(getImei()) != null) {
                    textViewNMFrom.setText(getString(R.string.from) + ": " + getVehicle4Imei(getImei()).name);
                } else {
                    textViewNMFrom.setText(getString(R.string.from) + ": " + getImei());
                }
                textViewNMMessage.setText("TYPE: " + getMess());
                layoutNewMessage.setVisibility(View.VISIBLE);
                // The alpha animation is replaced by realpha when animationName is "realpha".
                // reset and clearAnimation make the banner restart the animation instead of
                // keeping an old one.
                Animation animationAlpha = AnimationUtils.loadAnimation(this, R.anim.alpha);
                if (animationName.equals("realpha")) {
                    animationAlpha = AnimationUtils.loadAnimation(this, R.anim.realpha);
                }
                animationAlpha.reset();
                layoutNewMessage.clearAnimation();
                layoutNewMessage.startAnimation(animationAlpha);
                createNotification(2);
            } catch (Exception ex) {
                SM.Debug("Erorr on update alarm:" + ex);
            }
        }
    }

    @Override
    public void updateResultsPollInUi(String animationName) {
        // Poll
        Vehicle statusVehicle = getVehicle4Imei(getImei());
        String vName = "";
        if (statusVehicle != null) {
            vName = statusVehicle.name;
        }

        // The animated banner appears only with a connection in live mode. Demo mode shows it
        // without animation, and with no connection outside demo mode no banner appears.
        if (tcp != null && !AppParams.DEMO) {
            activePopupType = MsgType.POLL;
            imageViewPopUp.setImageResource(R.drawable.poll);
            slideTabsText.setText(getString(R.string.newPoll));
            textViewNMFrom.setText("From: " + vName);
            textViewNMMessage.setText(getMess());
            layoutNewMessage.setVisibility(View.VISIBLE);
            Animation animationAlpha = AnimationUtils.loadAnimation(this, R.anim.alpha);

            if (animationName.equals("realpha")) {
                animationAlpha = AnimationUtils.loadAnimation(this, R.anim.realpha);
            }
            animationAlpha.reset();
            layoutNewMessage.clearAnimation();
            layoutNewMessage.startAnimation(animationAlpha);
        } else {
            //there is no position to be sent
            if (AppParams.DEMO) {
                activePopupType = MsgType.POLL;
                imageViewPopUp.setImageResource(R.drawable.poll);
                slideTabsText.setText(getString(R.string.newPoll));
                textViewNMFrom.setText("From: " + vName);
                textViewNMMessage.setText(getMess());
                layoutNewMessage.setVisibility(View.VISIBLE);
            }
        }

        // The poll notification is raised in every case, banner or not.
        createNotification(3);
    }

    /**
     * SMS banner, from the imei and text stored by the listener. The SMS notification is raised
     * after either branch.
     */
    public void updateResultsInUi(String animationName) {
        // SMS
        if (tcp != null && !AppParams.DEMO) {

            activePopupType = MsgType.SMS;
            imageViewPopUp.setImageResource(R.drawable.message);
            slideTabsText.setText(getString(R.string.newMessage));
            // A sender missing from the vehicle list is shown by its imei.
            Vehicle fromVehicle = getVehicle4Imei(getImei());
            String fromTxt = "From: " + (fromVehicle != null ? fromVehicle.name : getImei());
            textViewNMFrom.setText(fromTxt);
            textViewNMMessage.setText("MSG: " + getMess());
            layoutNewMessage.setVisibility(View.VISIBLE);
            Animation animationAlpha = AnimationUtils.loadAnimation(this, R.anim.alpha);
            if (animationName.equals("realpha")) {
                animationAlpha = AnimationUtils.loadAnimation(this, R.anim.realpha);
            }
            animationAlpha.reset();
            layoutNewMessage.clearAnimation();
            layoutNewMessage.startAnimation(animationAlpha);
        } else if (AppParams.DEMO) {

            // Demo mode replaces the stored text with a fixed reply and looks up the sender by the
            // stored imei, which must match a demo vehicle.
            setMess("i got your sms");
            activePopupType = MsgType.SMS;
            imageViewPopUp.setImageResource(R.drawable.message);
            slideTabsText.setText(getString(R.string.newMessage));
            String fromTxt = "From: " + getVehicle4Imei(getImei()).name;
            textViewNMFrom.setText(fromTxt);
            String messTxt = "MSG: " + "i got your sms";
            textViewNMMessage.setText(messTxt);
            layoutNewMessage.setVisibility(View.VISIBLE);

            createNotification(1);
        }
        createNotification(1);
    }

    // notifId: 1 = message, 2 = alarm, 3 = poll
    public void createNotification(int notifId) {
        // The notification id is the icon resource chosen for its kind, so a new message, alarm or
        // poll notification replaces the previous one of the same kind. The text falls back to the
        // imei when no vehicle matches. For an unknown notifId the id is notifId itself and the
        // default message text is used.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String message = "QuabeVel Dispatch: New Message " + " from " + getImei();
        int icon = notifId;
        Vehicle statusVehicle = getVehicle4Imei(getImei());
        switch (notifId) {
            case 1:
                icon = R.drawable.message;
                break;
            case 2:
                // if the sub id does not exist in database we'll use only imei
                String from2;
                if (statusVehicle != null) {
                    from2 = getString(R.string.from) + ": " + (statusVehicle != null ? getVehicle4Imei(getImei()).name : getImei());
                } else {
                    from2 = getString(R.string.from) + ": " + getImei();
                }

                icon = R.drawable.alert;
                message = "QuabeVel Dispatch: " + getString(R.string.newAlarm) + from2;
                break;
            case 3:
                // if the sub id does not exist in database we'll use only imei
                icon = R.drawable.poll;
                message = "QuabeVel Dispatch: Poll Reply" + " from " + (statusVehicle != null ? getVehicle4Imei(getImei()).name : getImei());
                break;
            default:
                break;
        }
        // Built with the older Notification constructor and public fields rather than a builder.
        final Notification notification = new Notification(icon, message, System.currentTimeMillis());

        notificationIntent = new Intent(this, NotificationActivity.class);
        // Tapping the notification opens NotificationActivity with the kind under "key".
        notificationIntent.putExtra("key", notifId);
        mNotificationManager.cancel(icon);
        notification.contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ACTIVITY_RESULT, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.number += 1;
        notification.tickerText = message;
        // The sound is the app's own raw resource, addressed by an android.resource URI built from
        // the package name.
        notification.sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.whip);

        mNotificationManager.notify(icon, notification);
    }


    /**
     * Linear search of the shared vehicle list by imei. With duplicate imeis the last match wins,
     * and null is returned when none matches.
     */
    private Vehicle getVehicle4Imei(String imei) {
        Vehicle veh = null;
        for (Vehicle item : getAllVehicle()) {
            if (item.imei.equals(imei)) {
                veh = item;
            }
        }
        return veh;
    }

    /**
     * Enables or disables all seven menu buttons together; the logo button is not affected.
     */
    @Override
    public void enableMenuButtons(boolean On) {
        if (On) {
            buttonAlarms.setEnabled(true);
            buttonHistory.setEnabled(true);
            buttonLive.setEnabled(true);
            buttonRecordings.setEnabled(true);
            buttonText.setEnabled(true);
            buttonRadio.setEnabled(true);
            buttonSetup.setEnabled(true);
        } else {
            buttonAlarms.setEnabled(false);
            buttonHistory.setEnabled(false);
            buttonLive.setEnabled(false);
            buttonRecordings.setEnabled(false);
            buttonText.setEnabled(false);
            buttonRadio.setEnabled(false);
            buttonSetup.setEnabled(false);
        }
    }

    /**
     * Copies the saved server address, port and language into AppParams, using the literal
     * defaults when a key is missing. A failure is logged, and the AppParams values stay as they
     * were.
     */
    public void loadSettings() {
        // Attempt to load configuration from shared preferences
        try {
            AppParams.prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            // Get install server IP
            AppParams.IP = AppParams.prefs.getString("ip", "192.168.2.100");
            // Get install server port
            AppParams.PORT = AppParams.prefs.getString("port", "13589");
            // Get language preferences
            AppParams.LANGUAGE = AppParams.prefs.getString("language", "en");

            SM.Debug("PORT: " + AppParams.PORT + "  |  IP: " + AppParams.IP);
        } catch (Exception ex) {
            Log.e("Exception", "loadSettings exception");
        }
    }

    /**
     * Picks a map zoom level that fits the box by deriving a level from each span and keeping the
     * smaller one. The longitude span is corrected by the cosine of the mean latitude, and
     * dividing the logarithm by 0.693 (about ln 2) turns it into a base-2 count. A latitude span
     * of 0.01: 0.01 / 0.00429152 ≈ 2.33, ln ≈ 0.846, / 0.693 ≈ 1.22, ceil 2, giving zoom 15. An
     * all-zero box returns 2.
     */
    @Override
    public double best_zoom(double maxlat, double minlat, double maxlon, double minlon) {

        double fraction_of_planet_for_lat = Math.abs(maxlat - minlat);
        double fraction_of_planet_for_lon = Math.abs(maxlon - minlon);
        if (fraction_of_planet_for_lat == 0 && fraction_of_planet_for_lon == 0 && maxlat == minlat && maxlat == 0
                && maxlon == minlon && maxlon == 0) {
            return 2;
        }

        // mean latitude in radians
        double rlat = (minlat + maxlat) * Math.PI / 360.0;
        double invfraction_of_planet_for_lat = Math.ceil(Math.log(fraction_of_planet_for_lat / 0.00429152) / 0.693);
        double invfraction_of_planet_for_lon = Math
                .ceil(Math.log(fraction_of_planet_for_lon / (0.00429152 * Math.cos(rlat))) / 0.693);

        return invfraction_of_planet_for_lon > invfraction_of_planet_for_lat
                ? 17 - invfraction_of_planet_for_lon
                : 17 - invfraction_of_planet_for_lat;
    }


    @Override
    public void setLiveActivity(AbstractLiveActivity liveActivity) {
        this.liveActivity = liveActivity;
    }


    @Override
    public void setRadioActivity(AbstractRadioActivity radioActivity) {

    }

    @Override
    public void setMessagesActivity(AbstractMessagesActivity messageActivity) {

    }

    /**
     * Waits 300 ms on the caller's thread, then writes the frame with sequence id "0.0". Unit 5,
     * zone 1, group 2, connection 3 and GMT 1000 give "#30#5#1.2.3#1000#". Nothing is sent while
     * tcp is null, and a failed write is only logged.
     */
    public void SendPTT(int unitID, int connID, int zoneID, int grID, long GMT) {
        if (null != tcp) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (tcp.Write("0.0", "#30#" + unitID + "#" + zoneID + "." + grID + "." + connID + "#" + GMT + "#")) {
                SM.Debug("Message (SendPTT) sent to app server");
            } else SM.Debug("Could not send message(SendPTT)!!");

        }
    }

    @Override
    public void executeNetworkStuff(String[] cmd) {
        // cmd is passed unchanged to ConnectTask, so cmd[0] must be one of its numeric command
        // codes.
        new ConnectTask().execute(cmd);
    }

    @Override
    public void displayToast(String message) {
        // Posting through myHandler lets any thread call this; the toast is shown on the UI
        // thread.
        myHandler.post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    public void unregisterReceivers(BroadcastReceiver broadcastReceiver) {
        if (mReceiver != null) unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void cancelNotification(int notificationId) {
        if (null != mNotificationManager) mNotificationManager.cancel(notificationId);
    }

    @Override
    public void stopTCP() {
        if (null != tcp) tcp.Stop();
    }

    @Override
    public void stopTCPParser() {
        if (null != tcpParser) tcpParser.Stop();
    }

    @Override
    public void recreateTCPConnection() {
        // Not used in demo mode. Queued parser messages are cleared first. Then, on the UI thread,
        // the service restarts its connection, the new connection is fetched asynchronously
        // (command 678) and tcpParser reattaches the listener.
        if (!AppParams.DEMO) {
            if (tcpParser != null) {
                tcpParser.clearMsgList();
            }
            myHandler.post(() -> {
                if (myService != null) {
                    myService.stopTCPConnection();
                    myService.recreateTCPConnection();
                    new ConnectTask().execute("678");
                    tcpParser();
                }
                SM.Debug("RECREATE TCP", "IP: " + AppParams.IP + "  |   Port: " + AppParams.PORT);
            });
        }
    }


    @Override
    public void removeITCPListener() {
        if (tcpParser != null) {
            tcpParser.clearITCPListeners();
        }
    }

    /**
     * Set by the three banner methods to the kind of notice being shown.
     */
    public MsgType activePopupType = MsgType.TCP;
    /**
     * Assigned in onCreate along with the other banner views.
     */
    private TextView textViewNMFrom = null;

    /**
     * The package is set on the intent, so only receivers in this app get the broadcast.
     */
    private void notifyBroadcast(String broadcastName) {
        Intent intent = new Intent();
        intent.setAction(broadcastName);
        intent.setPackage(getPackageName());
        getBaseContext().sendBroadcast(intent);
    }

    /**
     * Broadcast "250" carries its data as the String extra unitStatus, "901" as the boolean extra
     * tether parsed from a String, and any other action wraps the object in a SerializedObject
     * under "extra".
     */
    private void notifyBroadcast(String broadcastName, Object mData) {
        Intent intent = new Intent();
        intent.setAction(broadcastName);
        intent.setPackage(getPackageName());
        if (broadcastName.equals("250")) {
            intent.putExtra("unitStatus", (String) mData);
        } else if (broadcastName.equals("901")) {
            intent.putExtra("tether", Boolean.parseBoolean((String) mData));
        } else {
            SerializedObject mSerialData = new SerializedObject(mData, broadcastName);
            intent.putExtra("extra", mSerialData);
        }
        getBaseContext().sendBroadcast(intent);
    }

}
