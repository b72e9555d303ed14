/*
 * Runs the radio tab of a tabbed dispatch screen: the user picks a gateway, zone, channel and call
 * type (all, group or private), then keys push-to-talk or sends a dekey, while the screen reflects
 * radio status and incoming calls. Outgoing requests go through the parent TabLayoutActivity.
 * Replies come back through the public Update methods, which store values in fields and post
 * Runnables to myHandler so views change on the UI thread, and through a broadcast receiver for
 * two actions. The current radio lives in parentTab.crtRadio and the radio list in
 * AppParams.listRadios. crtZones, crtChannels, selectedCallType and pttONoff are shared by the
 * listeners and reply handlers. In demo mode (AppParams.DEMO) fixed lists and labels stand in for
 * gateway replies, and UpdateEnableDisableButtons decides which controls are usable for each named
 * state.
 */
package com.quabevel.safedispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;
import com.quabevel.lib.SuperVehicle;
import com.quabevel.lib.Vehicle;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.RadioGW;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.Zone_and_channel;
import com.quabevel.lib.sound.AudioHandle;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Hands itself to the parent tab in onCreate so the parent can deliver radio, zone, status and
 * call replies to the public Update methods.
 */
public class RadioActivity extends Activity {

    private RadioGroup radioGroupCallType;
    private RadioButton radioAll, radioGroup, radioPrivate;
    private LinearLayout layoutSpinnerCallType, layoutSpinnerZone, layoutSpinnerChannel, layoutGateway;
    private TextView textViewCallType, textViewZone, textViewChannel, textViewMessageStatus, textViewGateway, textViewIP, textViewMessageChannel;
    private ArrayAdapter<String> adapter;
    private Button buttonPTT;
    private Button buttonDKey;
    private ImageView imageViewStatus;
    /**
     * Last radio, gateway, zone and channel numbers given to UpdateZoneCH, kept so
     * updateResultsInUi, which runs later on the UI thread, knows which radio, zone and channel to
     * show.
     */
    private int GWID, radioID, zoneNR, chNR;
    /**
     * Last status passed to UpdateRadioStatus. updateResultsStatus treats 1 as online and any
     * other value as offline.
     */
    private int rStatus = 0;
    private long imei = 0;
    /**
     * Snapshot of the latest call event, written by UpdateBroadcastCall and read by
     * UpdateResultsBroadcastCall once the handler runs it. Status 1 and 2 are treated as an active
     * call and 3 as its end; any other status changes nothing.
     */
    private int calltype = 0, groupid = 0, callstatus = 0;
    /**
     * Index-aligned with allVehicle: getPrivateImei4Name turns a name's position here into the
     * vehicle at the same position, so both lists must be rebuilt together, as UpdateVehicle does.
     */
    private ArrayList<String> allVehicleNames = new ArrayList<String>();
    public ArrayList<Vehicle> allVehicle = new ArrayList<Vehicle>();
    private ArrayList<Integer> allContactsIDs = new ArrayList<Integer>();
    /**
     * Index-aligned with allGroupsNames; getGroupID4Name returns the id at the position where the
     * name matched.
     */
    private ArrayList<Integer> allGroupsIDs = new ArrayList<Integer>();
    private ArrayList<String> allGroupsNames = new ArrayList<String>();
    /**
     * Zones of the current radio and channels of the current zone. The zone and channel pickers
     * list their names, and getNR4Zone and getNR4CH map a picked name back to its id.
     */
    private ArrayList<Zone> crtZones = new ArrayList<Zone>();
    private ArrayList<Channel> crtChannels = new ArrayList<Channel>();
    /**
     * Gateway IPs shown by the gateway picker. It is cleared and refilled in place from
     * AppParams.listRadios rather than replaced.
     */
    private ArrayList<String> allGWsIP = new ArrayList<String>();
    /**
     * Created during activity construction, so it posts to the UI thread; every reply handler uses
     * it before touching views.
     */
    private final Handler myHandler = new Handler();
    /**
     * Set by the audio thread started in onCreate. It stays null until that thread finishes, or
     * for good if the IP is "n/a" or the constructor throws, so every use checks for null.
     */
    private AudioHandle audioH = null;
    /**
     * The three call type codes are also the request codes sent with SendPTT on press; the release
     * code adds 10 to them. Incoming call events are compared against them as well.
     */
    private final int ALLCall = 101;
    private final int PRIVATECall = 102;
    private final int GROUPCall = 103;
    /**
     * Target of the last PTT press: a group id, a vehicle imei as int, or -1 for an all call or a
     * name that was not found.
     */
    private int selectedID = 0;
    /**
     * Follows the checked radio button through CallTypeChanged, and is forced to the incoming
     * call's type when a call starts.
     */
    private int selectedCallType = ALLCall;
    /**
     * Toggled by the PTT button. A call-end event also clears it so the button goes back to its
     * idle look.
     */
    private Boolean pttONoff = false; //false ptt off, true on
    private Boolean FIRST = true;
    private Context context;
    private Activity activity;
    /**
     * Hosting tab. It owns the current radio, sends every request and collects the menu and
     * in-call state.
     */
    private TabLayoutActivity parentTab;
    public Thread audioThread;
    public Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;
        // Hosted inside TabLayoutActivity; the cast throws if the activity is started under any
        // other parent.
        parentTab = (TabLayoutActivity) getParent();

        final Locale locale = new Locale(AppParams.LANGUAGETMP); Locale.setDefault(locale); // semnalam ca am schimbat local-ul.
        Configuration config = new Configuration();
        config.locale = locale;
        // The configuration is updated before setContentView so the inflated layout and the later
        // getString calls resolve in the chosen language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.tabradio);

        context = this;
        activity = this;

        // Two fixed groups, named "1" and "2" with ids 1 and 2. CallTypeChanged shows the first
        // name when Group is checked, so the list must not be empty.
        allGroupsNames.add("1");
        allGroupsNames.add("2");
        allGroupsIDs.add(1);
        allGroupsIDs.add(2);

        // Demo mode gets two fixed gateways; outside demo mode the list stays empty until
        // updateGateways fills it from the radio list.
        if (AppParams.DEMO) {
            allGWsIP.add("192.168.1.40");
            allGWsIP.add("192.168.1.60");
        }

        buttonPTT = (Button) findViewById(R.id.buttonPTT);
        buttonDKey = (Button) findViewById(R.id.buttonDKey);

        layoutSpinnerCallType = (LinearLayout) findViewById(R.id.layoutSpinnerCallType);
        layoutSpinnerCallType.setOnClickListener(CallTypeListener);
        textViewCallType = (TextView) findViewById(R.id.textViewCallType);
        imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);

        layoutSpinnerChannel = (LinearLayout) findViewById(R.id.layoutSpinnerChannel);
        layoutSpinnerChannel.setOnClickListener(ChannelChangeListener);
        layoutSpinnerZone = (LinearLayout) findViewById(R.id.layoutSpinnerZone);
        layoutSpinnerZone.setOnClickListener(ZoneChangeListener);
        textViewChannel = (TextView) findViewById(R.id.textViewChannel);
        textViewZone = (TextView) findViewById(R.id.textViewZone);

        textViewIP = (TextView) findViewById(R.id.textViewIP);
        textViewIP.setText(AppParams.IP);

        radioGroupCallType = (RadioGroup) findViewById(R.id.radioGroupCallType);
        radioGroupCallType.setOnCheckedChangeListener(CallTypeChanged);
        radioAll = (RadioButton) findViewById(R.id.radioAll);
        radioGroup = (RadioButton) findViewById(R.id.radioGroup);
        radioPrivate = (RadioButton) findViewById(R.id.radioPrivate);

        textViewMessageChannel = (TextView) findViewById(R.id.textViewMessageChannel);
        textViewGateway = (TextView) findViewById(R.id.textViewGateway);
        textViewGateway.setTypeface(Typeface.createFromAsset(this.getAssets(), "Sketch_Block.ttf"));
        textViewGateway.setTextSize(24.0f);
        textViewMessageStatus = (TextView) findViewById(R.id.textViewMessageStatus);

        layoutGateway = (LinearLayout) findViewById(R.id.layoutGateway);
        layoutGateway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get all GW from RadioList
                adapter = new ArrayAdapter<String>(context, R.layout.template_simple_list_item, allGWsIP);
                // The adapter wraps allGWsIP itself, so the dialog lists whatever gateways that
                // list holds at the moment it is opened.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Select RadioGW");
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Outside demo mode the choice goes to radioGWChanged, which makes the
                        // matching radio current and asks for its zone and channel. In demo mode
                        // the labels are set directly, and the first gateway shows as online while
                        // any other shows as offline.
                        if (!AppParams.DEMO) {
                            radioGWChanged(allGWsIP.get(which));
                        }
                        else {
                            textViewGateway.setText(allGWsIP.get(which));
                            textViewZone.setText("Zone 1");
                            textViewChannel.setText("Channel 1");
                            textViewMessageChannel.setText("Channel 1");
                            if (which == 0)
                                UpdateEnableDisableButtons("online");
                            else
                                UpdateEnableDisableButtons("offline");
                        }
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });

        //buttons
        buttonPTT.setOnClickListener(PTTClickListener);
        buttonDKey.setOnClickListener(DKeyClickListener);

        //audio
        audioThread = new Thread((new Runnable() {
            public void run() {
                try {
                    if (audioH == null && !AppParams.IP.equalsIgnoreCase("n/a")) {
                        audioH = new AudioHandle(AppParams.IP, 0);
                    }
                } catch (Exception e) {
                    SM.Exception("#### audioH exception! ####");
                    SM.Exception(e.toString());
                }
            }
        }));
        audioThread.start();

        //start with disabled controls
        if (!AppParams.DEMO)
            UpdateEnableDisableButtons("offline");
        else {
            textViewZone.setText("Zone 1");
            textViewChannel.setText("Channel 1");
            textViewMessageChannel.setText("Channel 1");
            textViewIP.setText("203.0.113.51");
            textViewGateway.setText("192.168.1.40");
            imageViewStatus.setImageResource(R.drawable.status_online);
        }

        // From here on the parent can route replies to this instance.
        parentTab.radioActivity = this;

        // Registered last, once every view the receiver writes to has been bound. onDestroy
        // removes it.
        registerBroadcastIntents();
    }

    @Override
    public void onBackPressed() {
        // The dialog cannot be dismissed by back or an outside touch. Logout and exit are handed
        // to the parent with the matching result, and cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alert = builder.setMessage(getString(R.string.exit))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        parentTab.whenBackPressed(AppParams.ActivityResult.logout);
                    }
                })
                .setPositiveButton(getString(R.string.ext), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        parentTab.whenBackPressed(AppParams.ActivityResult.exit);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        alert.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        SM.Debug("onPause");
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver drops both filters added in registerBroadcastIntents, because both
        // were registered on the same receiver.
        unregisterReceiver(mReceiver);
        super.onDestroy();
        if (audioH != null)
            audioH.Stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // ArrayList.equals compares element by element. The names are rebuilt only when the
        // parent's vehicle list differs from the one held here.
        if (!allVehicle.equals(parentTab.getAllVehicle())) {
            allVehicle = parentTab.getAllVehicle();
            UpdateVehicle();
        }

        // An empty radio list triggers a request through the parent, and the answer arrives
        // through UpdateRadios.
        if (AppParams.listRadios.size() == 0) {
            GetGWRadios();
        }
        SM.Debug("onResume");
    }

    private View.OnClickListener PTTClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The target id is read from the label at press time, not when it was picked. For a
            // group the name maps through allGroupsIDs, so "2" gives 2. A private call maps to the
            // vehicle's imei, and an all call or an unknown name gives -1.
            SM.Debug("Make call calltype:" + selectedCallType + " id:" + selectedID);
            if (selectedCallType == GROUPCall) {
                selectedID = getGroupID4Name(textViewCallType.getText().toString());
            }
            else {
                if (selectedCallType == PRIVATECall)
                    selectedID = getPrivateImei4Name(textViewCallType.getText().toString());
                else
                    selectedID = -1;
            }
            // On press the call type code itself is the request code, for example 103 for a group
            // call. inCall, the button and the labels switch to call state even when no radio is
            // current.
            if (pttONoff == false) {
                // ptt on
                if (parentTab.crtRadio != null) {
                    SendPTT(selectedCallType, selectedID, parentTab.crtRadio.GW_ID, parentTab.crtRadio.ID, AppParams.USERID);
                }
                parentTab.inCall = true;
                pttONoff = true; //am apasat pe PTT.
                if (audioH != null)
                    audioH.soundNeeded = true;
                buttonPTT.setText(getString(R.string.PTToff));
                buttonPTT.setBackgroundResource(R.drawable.style_buttonptt_green);
                // Private and group calls show the target name under the call type label, while an
                // all call leaves that line empty.
                String callTypeString = "";
                String imeiString = "";
                switch (selectedCallType) {
                    case ALLCall:
                        callTypeString = getString(R.string.AllCall);
                        break;
                    case PRIVATECall:
                        callTypeString = getString(R.string.PrivateCall);
                        imeiString = textViewCallType.getText().toString();
                        break;
                    case GROUPCall:
                        callTypeString = getString(R.string.GroupCall);
                        imeiString = textViewCallType.getText().toString();
                        break;
                }
                textViewMessageChannel.setText(callTypeString);
                textViewMessageStatus.setText(imeiString);

                // "disablePTT" locks the pickers but leaves PTT enabled, so a second press can
                // reach pttOffClick and release the call.
                imageViewStatus.setImageResource(R.drawable.status_idle);
                UpdateEnableDisableButtons("disablePTT");
                parentTab.enableMenuButtons(false);
            }
            else {
                //ptt off
                pttOffClick();
            }
        }
    };

    final Runnable UpdatepttOffClickRUN = new Runnable() {
        public void run() {
            pttOffClick();
        }
    };

    /**
     * Releases the call from either the PTT button or its posted Runnable. Outside demo mode with
     * a current radio it sends a release request, and in every case it restores the idle button,
     * the channel label, the online icon and the "enable" control state.
     */
    private void pttOffClick() {
        if (!AppParams.DEMO && parentTab.crtRadio != null) {
            // The release code is the call type plus 10, e.g. a group call 103 becomes 113. The id
            // argument is fixed at 1 on release.
            SendPTT(selectedCallType + 10, 1, parentTab.crtRadio.GW_ID, parentTab.crtRadio.ID, AppParams.USERID);
        }
        pttONoff = false; //am apasat PTTOFF.
        if (audioH != null)
            audioH.soundNeeded = false; //am apasat terminate call.
        buttonPTT.setText(getString(R.string.PTT));
        buttonPTT.setBackgroundResource(R.drawable.style_buttonptt);
        // The message line goes back to showing the current channel name in place of the call
        // type.
        textViewMessageChannel.setText(textViewChannel.getText().toString());
        textViewMessageStatus.setText("");
        imageViewStatus.setImageResource(R.drawable.status_online);
        UpdateEnableDisableButtons("enable");
        parentTab.enableMenuButtons(true);
    }

    /**
     * The dekey request goes to the current radio and is skipped when none is set. The button is
     * enabled only in the incoming-call state.
     */
    private View.OnClickListener DKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SendDekey();
        }
    };

    private View.OnClickListener ChannelChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Lists the channel names of crtChannels. Picking one sends the id of the zone named
            // on screen together with the picked channel's id; the labels change only when the
            // zone and channel reply comes back through UpdateZoneCH.
            if (parentTab.crtRadio != null) {
                ArrayList<String> tmpChannels = new ArrayList<String>();
                for (Channel ch : crtChannels) {
                    tmpChannels.add(ch.chName);
                }
                ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, tmpChannels);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.selChannel));
                builder.setAdapter(channelAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onZoneCHChange(parentTab.crtRadio.ID, parentTab.crtRadio.GW_ID, getNR4Zone(textViewZone.getText().toString()), getNR4CH(crtChannels.get(which).chName));
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // In demo mode the channel list depends only on the zone label ("Zone 1" gets four
            // names, any other zone three), and the pick is written straight into both channel
            // labels.
            if (AppParams.DEMO) {
                final ArrayList<String> tmpChannels = new ArrayList<String>();
                if (textViewZone.getText().equals("Zone 1")) {
                    tmpChannels.add("Channel 1");
                    tmpChannels.add("Channel 2");
                    tmpChannels.add("Channel 3");
                    tmpChannels.add("Channel 4");
                }
                else {
                    tmpChannels.add("Ch1 ");
                    tmpChannels.add("Ch2");
                    tmpChannels.add("Ch3");
                }

                ArrayAdapter<String> channelAdapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, tmpChannels);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.selChannel));
                builder.setAdapter(channelAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        textViewMessageChannel.setText(tmpChannels.get(which));
                        textViewChannel.setText(tmpChannels.get(which));
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    private View.OnClickListener ZoneChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Picking a zone sends that zone's id with channel 1. For example, choosing a zone
            // with id 3 asks the parent to set zone 3, channel 1.
            if (parentTab.crtRadio != null) {
                ArrayList<String> tmpZones = new ArrayList<String>();
                for (Zone z : crtZones) {
                    tmpZones.add(z.ZoneName);
                }
                ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, tmpZones);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.selZone));
                builder.setAdapter(zoneAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onZoneCHChange(parentTab.crtRadio.ID, parentTab.crtRadio.GW_ID, getNR4Zone(crtZones.get(which).ZoneName), 1);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // Demo zones are fixed. Changing zone resets the channel labels to the first demo
            // channel of that zone.
            if (AppParams.DEMO) {
                final ArrayList<String> tmpZones = new ArrayList<String>();
                tmpZones.add("Zone 1");
                tmpZones.add("Zone 2");

                ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, tmpZones);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.selZone));
                builder.setAdapter(zoneAdapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        textViewZone.setText(tmpZones.get(which));

                        if (textViewZone.getText().equals("Zone 1")) {
                            textViewChannel.setText("Channel 1");
                            textViewMessageChannel.setText("Channel 1");
                        }
                        else {
                            textViewChannel.setText("Ch1");
                            textViewMessageChannel.setText("Ch1");
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    private View.OnClickListener CallTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens a picker for the call target: group names when Group is checked, vehicle names
            // when Private is checked. Outside demo mode it needs a current radio. A pick only
            // changes the label, and the PTT listener turns that label into an id.
            if (!AppParams.DEMO) {
                if (parentTab.crtRadio != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    switch (radioGroupCallType.getCheckedRadioButtonId()) {
                        case R.id.radioAll:
                            break;
                        case R.id.radioGroup:
                            adapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, allGroupsNames);
                            builder.setTitle(getString(R.string.selectGroup));
                            break;
                        case R.id.radioPrivate:
                            adapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, allVehicleNames);
                            builder.setTitle(getString(R.string.selectVehicle));
                            break;
                        default:
                            break;
                    }
                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (radioGroupCallType.getCheckedRadioButtonId()) {
                                case R.id.radioAll:
                                    break;
                                case R.id.radioGroup:
                                    textViewCallType.setText(allGroupsNames.get(which));
                                    break;
                                case R.id.radioPrivate:
                                    textViewCallType.setText(allVehicleNames.get(which));
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else {
                // Same picker as the live branch, but it opens without needing a current radio.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                switch (radioGroupCallType.getCheckedRadioButtonId()) {
                    case R.id.radioAll:
                        break;
                    case R.id.radioGroup:
                        adapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, allGroupsNames);
                        builder.setTitle(getString(R.string.selectGroup));
                        break;
                    case R.id.radioPrivate:
                        adapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, allVehicleNames);
                        builder.setTitle(getString(R.string.selectVehicle));
                        break;
                    default:
                        break;
                }
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (radioGroupCallType.getCheckedRadioButtonId()) {
                            case R.id.radioAll:
                                break;
                            case R.id.radioGroup:
                                textViewCallType.setText(allGroupsNames.get(which));
                                break;
                            case R.id.radioPrivate:
                                textViewCallType.setText(allVehicleNames.get(which));
                                break;
                            default:
                                break;
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener CallTypeChanged = new RadioGroup.OnCheckedChangeListener() {
        // Sets selectedCallType and shows or hides the target picker. Group starts on the first
        // group name. Private starts on the first vehicle name, or an empty label when there are
        // no vehicles, in which case a PTT press resolves to -1.
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (radioGroupCallType.getCheckedRadioButtonId()) {
                case R.id.radioAll:
                    layoutSpinnerCallType.setVisibility(View.INVISIBLE);
                    selectedCallType = ALLCall;
                    break;
                case R.id.radioGroup:
                    layoutSpinnerCallType.setVisibility(View.VISIBLE);
                    textViewCallType.setText(allGroupsNames.get(0));
                    selectedCallType = GROUPCall;
                    break;
                case R.id.radioPrivate:
                    layoutSpinnerCallType.setVisibility(View.VISIBLE);
                    if (allVehicleNames.size() > 0) {
                        textViewCallType.setText(allVehicleNames.get(0));
                    }
                    else {
                        textViewCallType.setText("");
                    }
                    selectedCallType = PRIVATECall;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Generic message popup with the app icon. It closes on back or on a touch outside it.
     */
    public void showDialog(String message) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog);
        dialog.setTitle(getString(R.string.message));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // set the custom dialog components - text and image
        TextView text = (TextView) dialog.findViewById(R.id.text);
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ic_launcher);
        text.setText(message);
        dialog.show();
    }

    /**
     * Stores the new list globally and keeps the current radio if the list still contains it,
     * using RadioGW.equals for that check. It then asks for that radio's status and for its zone
     * and channel with 0 and 0, and posts the gateway list refresh to the UI thread.
     */
    public void UpdateRadios(ArrayList<RadioGW> radios) {
        AppParams.listRadios = radios;

        if (parentTab.crtRadio == null) {
            // get(0) needs a non-empty list. An empty one throws IndexOutOfBoundsException here.
            // The current radio falls back to the first entry when none is set, or when the new
            // list no longer contains it.
            parentTab.crtRadio = AppParams.listRadios.get(0);
        }
        if (!AppParams.listRadios.contains(parentTab.crtRadio)) {
            parentTab.crtRadio = AppParams.listRadios.get(0);
        }

        // ReqRadioStatus blocks the calling thread for half a second before the zone and channel
        // request goes out.
        SM.Debug(parentTab.crtRadio.toString());

        ReqRadioStatus(parentTab.crtRadio.ID, parentTab.crtRadio.GW_ID);
        onZoneCHChange(parentTab.crtRadio.ID, parentTab.crtRadio.GW_ID, 0, 0);
        myHandler.post(updateGatewaysRUN);
    }

    final Runnable updateGatewaysRUN = new Runnable() {
        public void run() {
            updateGateways();
        }
    };

    /**
     * Refills allGWsIP in place so an adapter built on it sees the new entries, then shows the
     * current radio's IP as the gateway label.
     */
    public void updateGateways() {
        //update GW Spinner
        allGWsIP.clear();
        for (RadioGW r : AppParams.listRadios) {
            allGWsIP.add(r.IP);
        }
        textViewGateway.setText(parentTab.crtRadio.IP);
    }

    /**
     * A fresh name list is built rather than cleared, and a null vehicle list leaves it empty.
     */
    public void UpdateVehicle() {
        allVehicleNames = new ArrayList<String>();
        if (allVehicle != null) {
            for (Vehicle v : allVehicle) {
                allVehicleNames.add(v.name);
            }
        }
    }

    /**
     * Entry point for a zone and channel reply. It records the numbers, resolves the radio and its
     * zone lists off the UI thread, and posts updateResultsInUi only when the radio is known.
     */
    public void UpdateZoneCH(int radioID, int GWID, int zoneNR, int chNR) {
        this.radioID = radioID;
        this.GWID = GWID;
        this.zoneNR = zoneNR;
        this.chNR = chNR;

        SM.Debug("am primit: " + radioID + "," + GWID + "," + zoneNR + "," + chNR);
        Boolean exists = false;

        // A reply is accepted for the current radio, or for any radio when none is current. The
        // matching entry in AppParams.listRadios becomes current and its zones become crtZones.
        if (parentTab.crtRadio == null || (parentTab.crtRadio.GW_ID == GWID && parentTab.crtRadio.ID == radioID)) {
            for (RadioGW r : AppParams.listRadios) {
                if (r.GW_ID == GWID && r.ID == radioID) {
                    parentTab.crtRadio = r;
                    crtZones = parentTab.crtRadio.zoneList;
                    exists = true;
                }
            }
        }

        // Channels come from the zone whose id equals zoneNR. If no zone matches, crtChannels
        // keeps its previous list.
        if (exists) {
            for (Zone z : parentTab.crtRadio.zoneList) {
                if (z.id == zoneNR) {
                    crtChannels = z.channelList;
                }
            }
            myHandler.post(UpdateResultsZoneChannelRUN);
        }
    }

    final Runnable UpdateResultsZoneChannelRUN = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    /**
     * Runs on the UI thread and relies on non-empty zone and channel lists, because it reads the
     * entry at the chosen index.
     */
    private void updateResultsInUi() {
        if (AppParams.listRadios.size() > 0) {
            textViewGateway.setText(parentTab.crtRadio.IP);
            //update GW spinner
            allGWsIP.clear();
            for (RadioGW r : AppParams.listRadios) {
                allGWsIP.add(r.IP);
            }

            //update rest of the UI

            if (parentTab.crtRadio == null) {
                parentTab.crtRadio = AppParams.listRadios.get(0);
                textViewGateway.setText(allGWsIP.get(0));
                ArrayList<String> tmpZones = new ArrayList<String>();
                crtZones = parentTab.crtRadio.zoneList;
                for (Zone z : crtZones) {
                    tmpZones.add(z.ZoneName);
                }
                textViewZone.setText(tmpZones.get(0).toString());

                ArrayList<String> tmpChannels = new ArrayList<String>();
                crtChannels = parentTab.crtRadio.zoneList.get(0).channelList;
                for (Channel ch : crtChannels) {
                    tmpChannels.add(ch.chName);
                }
                textViewChannel.setText(tmpChannels.get(0).toString());
            }
            else {
                for (RadioGW r : AppParams.listRadios) {
                    if (r.ID == radioID && r.GW_ID == GWID) {
                        parentTab.crtRadio = r;
                    }
                }

                // The zone to show is the index of the zone whose id equals zoneNR, and it
                // defaults to 0. For example, zones with ids [1, 2] and zoneNR 2 select index 1,
                // and its name fills the zone label.
                ArrayList<String> tmpZones = new ArrayList<String>();
                int crtZone = 0;
                crtZones = parentTab.crtRadio.zoneList;
                for (int i = 0; i < crtZones.size(); i++) {
                    Zone z = crtZones.get(i);
                    tmpZones.add(z.ZoneName);
                    if (z.id == zoneNR) {
                        crtZone = i;
                    }
                }
                textViewZone.setText(tmpZones.get(crtZone).toString());

                ArrayList<String> tmpChannels = new ArrayList<String>();

                // The same index search is done for channels within the chosen zone. A chNR
                // matching no channel id falls back to the first channel, and the name fills both
                // the channel and message labels.
                int crtCChannel = 0;
                crtChannels = parentTab.crtRadio.zoneList.get(crtZone).channelList;
                for (int i = 0; i < crtChannels.size(); i++) {
                    Channel ch = crtChannels.get(i);
                    tmpChannels.add(ch.chName);
                    if (ch.id == chNR) {
                        crtCChannel = i;
                    }
                }
                textViewChannel.setText(tmpChannels.get(crtCChannel).toString());
                textViewMessageChannel.setText(tmpChannels.get(crtCChannel).toString());
            }
            UpdateEnableDisableButtons("online");
            imageViewStatus.setImageResource(R.drawable.status_online);
        }
    }

    /**
     * Each radio with this IP drops the screen to "offline", asks for its zone and channel with 0
     * and 0, and becomes current. The zone and channel lists and labels are then emptied until the
     * reply restores them through UpdateZoneCH.
     */
    private void radioGWChanged(String IP) {
        for (RadioGW r : AppParams.listRadios) {
            if (r.IP.equals(IP)) {
                UpdateEnableDisableButtons("offline");
                onZoneCHChange(r.ID, r.GW_ID, 0, 0);
                parentTab.crtRadio = r;
            }
        }
        textViewGateway.setText(IP);
        imageViewStatus.setImageResource(R.drawable.status_offline);
        textViewZone.setText("");
        textViewChannel.setText("");
        textViewMessageChannel.setText("");
        crtChannels = new ArrayList<>();
        crtZones = new ArrayList<>();
    }

    /**
     * Can be called from any thread. The values wait in fields until the posted Runnable applies
     * them on the UI thread.
     */
    public void UpdateBroadcastCall(long Imei, int CallType, int GroupID, int CallStatus) {
        SM.Debug("Status: Imei: " + Imei + " Calltype: " + CallType + " GroupID: " + GroupID + " CallStatus:" + CallStatus);
        imei = Imei;
        calltype = CallType;
        groupid = GroupID;
        callstatus = CallStatus;
        myHandler.post(UpdateBroadcastCallRUN);
    }

    final Runnable UpdateBroadcastCallRUN = new Runnable() {
        public void run() {
            UpdateResultsBroadcastCall();
        }
    };

    private void UpdateResultsBroadcastCall() {
        SM.Debug("UpdateResultsBroadcastCall with Imei: " + imei + " CallType:" + calltype + " GroupID:" + groupid + " CallStatus:" + callstatus);
        // Status 1 starts an incoming call. The radio buttons, selectedCallType and target label
        // are forced to match it, and the gateway picker is locked.
        if (callstatus == 1 || callstatus == 2) {
            if (callstatus == 1) {
                layoutGateway.setEnabled(false);
                String cType = getString(R.string.AllCall);
                if (calltype == PRIVATECall) {
                    cType = getString(R.string.PrivateCall);
                    // setChecked fires CallTypeChanged, which writes a default target label; the
                    // explicit label set afterwards replaces it with the caller.
                    radioPrivate.setChecked(true);
                    radioAll.setChecked(false);
                    radioGroup.setChecked(false);
                    selectedCallType = PRIVATECall;
                    // The caller is looked up by imei in the parent's vehicle map. An unknown imei
                    // shows as "Imei: " plus the number.
                    SuperVehicle caller = parentTab.getSuperVehHash().get(imei);
                    textViewCallType.setText(caller != null ? caller.name : "Imei: " + Long.toString(imei));
                    layoutSpinnerCallType.setVisibility(View.VISIBLE);
                }
                else if (calltype == GROUPCall) {
                    // A group call shows its group id both in the call type text and as the
                    // target, for example "(5)" after the group call label and "5" as the target.
                    cType = getString(R.string.GroupCall) + "(" + groupid + ")";
                    radioPrivate.setChecked(false);
                    radioAll.setChecked(false);
                    radioGroup.setChecked(true);
                    selectedCallType = GROUPCall;
                    textViewCallType.setText(groupid + "");
                    layoutSpinnerCallType.setVisibility(View.VISIBLE);
                }
                // Any call type other than private or group ends up labelled and selected as an
                // all call.
                if (cType.equals(getString(R.string.AllCall))) {
                    radioPrivate.setChecked(false);
                    radioAll.setChecked(true);
                    radioGroup.setChecked(false);
                    selectedCallType = ALLCall;
                    layoutSpinnerCallType.setVisibility(View.INVISIBLE);
                }
                textViewMessageChannel.setText(cType);
            }
            if (callstatus == 1) {
                if (parentTab.getSuperVehHash().get(imei) != null)
                    textViewMessageStatus.setText(parentTab.getSuperVehHash().get(imei).name);
                else
                    textViewMessageStatus.setText("Imei: " + Long.toString(imei));
            }
            else {
                // Status 2 shows the hang-time text, but only for a call of the type currently
                // selected.
                if (selectedCallType == calltype) {
                    textViewMessageStatus.setText(getString(R.string.hangTime));
                }
            }
            // For a call of the selected type, controls enter the incoming-call state: pickers and
            // PTT off, dekey on. Status 2 then turns PTT back on and dekey off, so the user can
            // reply during hang time.
            if (selectedCallType == calltype) {
                imageViewStatus.setImageResource(R.drawable.status_idle);
                UpdateEnableDisableButtons("disableIncCall");
            }
            if (callstatus == 2) {
                if (selectedCallType == calltype) {
                    buttonPTT.setEnabled(true);
                    buttonDKey.setEnabled(false);
                }
            }
            // The parent's menu buttons are locked only while the radio tab is the one on screen.
            if (parentTab.crtActivity == parentTab.RADIO && selectedCallType == calltype) {
                parentTab.enableMenuButtons(false);
            }
            if (selectedCallType == calltype)
                parentTab.inCall = true;
        }
        else {
            // Status 3 ends the call when its type matches the selected one, or when it has type 0
            // while this screen's own PTT is on. Audio stops, controls go back to "enable", and an
            // active PTT is released locally without sending a release request.
            if (callstatus == 3) {
                if ((calltype == 0 && pttONoff) || (selectedCallType == calltype)) {
                    layoutGateway.setEnabled(true);
                    textViewMessageChannel.setText(textViewChannel.getText());
                    textViewMessageStatus.setText(" ");
                    imageViewStatus.setImageResource(R.drawable.status_online);
                    if (audioH != null)
                        audioH.StopSound();
                    UpdateEnableDisableButtons("enable");
                    if (pttONoff) {
                        pttONoff = false;
                        if (audioH != null)
                            audioH.soundNeeded = false;
                        buttonPTT.setText(getString(R.string.PTT));
                        buttonPTT.setBackgroundResource(R.drawable.style_buttonptt);
                    }
                    parentTab.enableMenuButtons(true);
                    parentTab.inCall = false;
                }
            }
        }
    }

    /**
     * Stores the status and lets the posted Runnable apply it on the UI thread.
     */
    public void UpdateRadioStatus(int rSTATUS) {
        rStatus = rSTATUS;
        SM.Debug("rStatus: " + rStatus);
        myHandler.post(UpdateRadioStatusRUN);
    }

    final Runnable UpdateRadioStatusRUN = new Runnable() {
        public void run() {
            updateResultsStatus();
        }
    };

    private void updateResultsStatus() {
        SM.Debug("updateResultsStatusUI with Status: " + ((rStatus == 1) ? "ONLINE" : "OFFLINE"));
        if (rStatus == 1) {
            imageViewStatus.setImageResource(R.drawable.status_online);
            UpdateEnableDisableButtons("online");
        }
        else {
            imageViewStatus.setImageResource(R.drawable.status_offline);
            UpdateEnableDisableButtons("offline");
        }
    }

    /**
     * Central switch for the control states. "disableIncCall" and "disablePTT" both lock the
     * pickers, but the first turns PTT off and dekey on, while the second only turns dekey off.
     * "enable" and "online" open the pickers and PTT, and "online" also clears the status text and
     * unlocks the parent menu. "offline" disables everything and clears the labels. Any other
     * string changes nothing.
     */
    public void UpdateEnableDisableButtons(String status) {
        if (status.equals("disableIncCall")) {
            radioGroupCallType.setEnabled(false);
            radioAll.setEnabled(false);
            radioGroup.setEnabled(false);
            radioPrivate.setEnabled(false);
            layoutSpinnerZone.setEnabled(false);
            layoutSpinnerChannel.setEnabled(false);
            layoutSpinnerCallType.setEnabled(false);
            buttonDKey.setEnabled(true);
            buttonPTT.setEnabled(false);
        }
        else {
            if (status.equals("disablePTT")) {
                radioGroupCallType.setEnabled(false);
                radioAll.setEnabled(false);
                radioGroup.setEnabled(false);
                radioPrivate.setEnabled(false);
                layoutSpinnerZone.setEnabled(false);
                layoutSpinnerChannel.setEnabled(false);
                layoutSpinnerCallType.setEnabled(false);
                buttonDKey.setEnabled(false);
            }
            else {
                if (status.equals("enable")) {
                    radioGroupCallType.setEnabled(true);
                    radioAll.setEnabled(true);
                    radioGroup.setEnabled(true);
                    radioPrivate.setEnabled(true);
                    layoutSpinnerZone.setEnabled(true);
                    layoutSpinnerChannel.setEnabled(true);
                    layoutSpinnerCallType.setEnabled(true);
                    buttonDKey.setEnabled(false);
                    buttonPTT.setEnabled(true);
                }
                else {
                    if (status.equals("online")) {
                        radioGroupCallType.setEnabled(true);
                        radioAll.setEnabled(true);
                        radioGroup.setEnabled(true);
                        radioPrivate.setEnabled(true);
                        layoutSpinnerZone.setEnabled(true);
                        layoutSpinnerChannel.setEnabled(true);
                        layoutSpinnerCallType.setEnabled(true);
                        buttonDKey.setEnabled(false);
                        buttonPTT.setEnabled(true);
                        textViewMessageStatus.setText("");
                        parentTab.enableMenuButtons(true);
                    }
                    else {
                        if (status.equals("offline")) {
                            radioGroupCallType.setEnabled(false);
                            radioAll.setEnabled(false);
                            radioGroup.setEnabled(false);
                            radioPrivate.setEnabled(false);
                            layoutSpinnerZone.setEnabled(false);
                            layoutSpinnerChannel.setEnabled(false);
                            layoutSpinnerCallType.setEnabled(false);
                            buttonDKey.setEnabled(false);
                            buttonPTT.setEnabled(false);
                            textViewZone.setText("");
                            textViewChannel.setText("");
                            parentTab.enableMenuButtons(true);
                            imageViewStatus.setImageResource(R.drawable.status_offline);
                            textViewMessageChannel.setText("");
                            textViewMessageStatus.setText(getString(R.string.offline));
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear search by name. The first match returns the id at the same position, and no match
     * returns -1.
     */
    private int getGroupID4Name(String name) {
        int c = 0;
        for (String g : allGroupsNames) {
            if (g.equals(name)) {
                return allGroupsIDs.get(c);
            }
            c++;
        }
        return -1;
    }

    /**
     * Depends on allVehicleNames being in the same order as allVehicle, and parses that vehicle's
     * imei string as an int.
     */
    private int getPrivateImei4Name(String name) {
        int c = 0;
        for (String g : allVehicleNames) {
            if (g.equals(name)) {
                return Integer.parseInt(allVehicle.get(c).imei);
            }
            c++;
        }
        return -1;
    }

    /**
     * Returns the id of the first zone in crtZones with this name, or -1 when none matches or the
     * list is empty.
     */
    private int getNR4Zone(String name) {
        for (Zone z : crtZones) {
            if (z.ZoneName.equals(name))
                return z.id;
        }
        return -1;
    }

    /**
     * Same lookup over crtChannels.
     */
    private int getNR4CH(String name) {
        for (Channel ch : crtChannels) {
            if (ch.chName.equals(name))
                return ch.id;
        }
        return -1;
    }

    /**
     * The reply to this request arrives through UpdateRadios.
     */
    private void GetGWRadios() {
        parentTab.getRadiosList();
    }

    private void SendDekey() {
        if (parentTab.crtRadio != null) {
            parentTab.sendDekey(parentTab.crtRadio.GW_ID, parentTab.crtRadio.ID);
        }
    }

    /**
     * The parent takes the gateway id before the radio id, the reverse of this method's parameter
     * order.
     */
    private void onZoneCHChange(int radioID, int GWID, int zoneNR, int chNR) {
        SM.Debug("Changed Z: " + zoneNR + " |  Channel: " + chNR);
        parentTab.getSetZoneAndChannel(GWID, radioID, zoneNR, chNR);
    }

    /**
     * After asking for the status, this sleeps for half a second on the calling thread. An
     * interrupt only prints the stack trace.
     */
    private void ReqRadioStatus(int radioID, int GWID) {
        SM.Debug("Request radio status 4 radioId: " + radioID + " | GW_ID:" + GWID);
        parentTab.getRadioStatus(GWID, radioID);
        try {
            Thread.sleep(500);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first argument carries the request code, 101 to 103 on press and 111 to 113 on release,
     * and not a source id.
     */
    public void SendPTT(int SrcID, int id, int GW_ID, int ID, long srcName) {
        SM.Debug("SendPTT callType:" + SrcID);
        parentTab.SendPTT(SrcID, id, GW_ID, ID, srcName);
    }

    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For this action the zone and channel come from AppParams.crtZoneAndChannel and are
            // handled exactly like a direct UpdateZoneCH reply.
            if (action.equals("204")) {
                Zone_and_channel zoneAndChannel = AppParams.crtZoneAndChannel;
                UpdateZoneCH(zoneAndChannel.rgwID, zoneAndChannel.gwID, zoneAndChannel.zoneNr, zoneAndChannel.channelNr);
            }
            else {
                // For this action the labels are refreshed from the current radio, which must not
                // be null, and a UI pass is posted. radioGWChanged then asks that radio for its
                // zone and channel again.
                if (action.equals("888")) {
                    textViewGateway.setText(parentTab.crtRadio.IP);
                    textViewChannel.setText(parentTab.crtRadio.getChannelName());
                    textViewZone.setText(parentTab.crtRadio.getZoneName());
                    myHandler.post(UpdateResultsZoneChannelRUN);
                    radioGWChanged(parentTab.crtRadio.IP);
                }
            }
        }
    };

    /**
     * One receiver is registered once per action, so a single unregisterReceiver in onDestroy
     * removes both.
     */
    private void registerBroadcastIntents() {
        IntentFilter intentFilter = new IntentFilter("204");
        this.registerReceiver(mReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter("888");
        this.registerReceiver(mReceiver, intentFilter2);
    }
}
