/*
 * Shows the list of radio recordings in a grid inside a parent tab activity, and plays a selected
 * one either through a RecordingHandle or, in demo mode, from bundled audio assets. Loading is
 * requested through the parent tab. The parent answers with a broadcast, which makes
 * UpdateRecordings filter the shared AppParams.recordings list and post the result to the UI
 * thread. A click locks the grid and marks the item as playing. A background timer sleeps for the
 * recording's length and then posts updateStopRecording, which clears the mark, unlocks the grid
 * and stops the sound. The state shared by these steps is playingPosition, where -1 means idle.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.adapters.RecordingsGridViewAdapter;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Recording;
import com.quabevel.lib.SM;
import com.quabevel.lib.radio.RadioGW;
import com.quabevel.lib.sound.RecordingHandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class RecordingsActivity extends Activity {

    //View
    private GridView gridView;
    private TextView textViewCount, textViewGateway;

    //Model
    public ArrayList<Recording> allRecordings = new ArrayList<Recording>();
    /**
     * Holds one Boolean per entry of allRecordings, in the same order. The adapter receives this
     * list, and changePlaying uses it to mark an item as playing.
     */
    private ArrayList<Boolean> playingPositions = new ArrayList<Boolean>();
    /**
     * Holds the gateway IPs offered by the selection dialog. The list is rebuilt from
     * AppParams.listRadios each time the dialog opens.
     */
    private ArrayList<String> allGWsIP = new ArrayList<String>();
    /**
     * Index into allRecordings of the item now playing, or -1 when nothing plays. New playback
     * starts only while this is negative, and onResume reloads only while it is negative.
     */
    public int playingPosition = -1;
    /**
     * Created together with the activity, so runnables posted to it run on the UI thread. The
     * timer thread and UpdateRecordings both rely on this to touch views.
     */
    private final Handler myHandler = new Handler();

    //android
    private Activity activity;
    private Context context;
    public Bundle savedInstanceState;
    //adapters
    private RecordingsGridViewAdapter adapter;

    //Obj
    public TabLayoutActivity parentTab;
    /**
     * Stays null in demo mode. Every use of it is guarded by a check of AppParams.DEMO.
     */
    private RecordingHandle recHandle = null;

    public View convertViewRecording;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;

        // The activity must run inside TabLayoutActivity. The cast fails if it is hosted by any
        // other parent.
        parentTab = (TabLayoutActivity) this.getParent();

        // The locale is applied before setContentView, so the layout inflates its strings in the
        // selected language.
        Locale locale = new Locale(AppParams.LANGUAGETMP);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.tabrecordings);

        context = this;
        activity = this;

        TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        Typeface sketchBlock = Typeface.createFromAsset(this.getAssets(), "Sketch_Block.ttf");
        textViewTitle.setTypeface(sketchBlock);
        textViewTitle.setTextSize(24f);

        gridView = (GridView) findViewById(R.id.gridViewRecordings);
        adapter = new RecordingsGridViewAdapter(activity, context, allRecordings, playingPositions);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(onItemClickListener);

        //Not Demo
        if (recHandle == null) {
            if (!AppParams.DEMO) {
                recHandle = new RecordingHandle(AppParams.IP);
            }
        }
        textViewCount = (TextView) findViewById(R.id.textViewCount);
        // The count comes from AppParams.recordings, not from the filtered allRecordings. For
        // example, with 10 received and 4 kept, the view shows [10].
        updateNumberOfRecordings();

        textViewGateway = (TextView) findViewById(R.id.textViewGateway);
        //typeface
        textViewGateway.setTypeface(sketchBlock);
        textViewGateway.setTextSize(24f);
        //onClick
        textViewGateway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first stops the IPs from piling up again each time the dialog is
                // opened.
                allGWsIP.clear();
                for (RadioGW rgw : AppParams.listRadios) {
                    allGWsIP.add(rgw.IP);
                }
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, R.layout.template_simple_list_item, allGWsIP);
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("Select RadioGW");
                dialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is where you do your work in response to the user selection
                        textViewGateway.setText(allGWsIP.get(which));
                        Toast.makeText(context, getString(R.string.loadingRecordings), Toast.LENGTH_SHORT).show();
                        // The index picked in the IP list is used directly on parentTab.allRadios.
                        // Both lists must therefore hold the same radios in the same order.
                        GetRecordings(parentTab.allRadios.get(which).GW_ID, parentTab.allRadios.get(which).ID);
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
            }
        });
        textViewGateway.setVisibility(View.INVISIBLE);

        // Registers this instance with the parent tab so the parent can reach it.
        parentTab.recordingsActivity = this;
        //Broadcasts
        registerBroadcastIntents();
    }

    //override onBackPressed so user needs to confirm back button
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back never leaves directly. Logout and exit are passed to the parent tab, and cancel
        // only closes the dialog.
        builder.setMessage(getString(R.string.exit)).setCancelable(false).setNeutralButton(getString(R.string.logout),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        parentTab.whenBackPressed(AppParams.ActivityResult.logout);
                    }
                }).setPositiveButton(getString(R.string.ext),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        parentTab.whenBackPressed(AppParams.ActivityResult.exit);
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void updateNumberOfRecordings() {
        textViewCount.setText("[" + AppParams.recordings.size() + "]");
    }

    /**
     * Load A Dialog with a specific message
     *
     * @param msg
     */
    public void showDialog(String msg) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog);
        dialog.setTitle("Message");
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        //now that the dialog is set up, it's time to show it
        final TextView text = (TextView) dialog.findViewById(R.id.text);
        final ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.mipmap.ic_launcher);
        text.setText(msg);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        SM.Debug("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading happens only when a TCP state exists and the app is not in demo mode. It is
        // skipped during playback so the grid is not replaced under the item that is playing.
        if (parentTab.getTCPState() != null && !AppParams.DEMO) {
            Toast.makeText(context, getString(R.string.moreRecordings), Toast.LENGTH_SHORT).show();
            if (parentTab.crtRadio != null) {
                textViewGateway.setText(parentTab.crtRadio.IP);
            }

            //If not while playing
            if (playingPosition < 0) {
                if (parentTab.crtRadio != null) {
                    SM.Debug("GetRecordings resume + crtRadio:" + parentTab.crtRadio.toString());
                    GetRecordings(parentTab.crtRadio.GW_ID, parentTab.crtRadio.ID);
                }
            }
        }

        SM.Debug("onResume");
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View convertViewRecording, int position, long id) {
            // The grid stays disabled until updateStopRecording runs. This blocks a second click
            // while a recording is playing.
            gridView.setEnabled(false);
            RecordingsActivity.this.convertViewRecording = convertViewRecording;

            adapter.changePlaying(position, true);

            // A sound starts only when nothing is already playing. Either way, playingPosition and
            // the stop timer are set below.
            if (playingPosition < 0) {
                if (!AppParams.DEMO) {
                    //Send to request to get the actual file
                    SendPlayRequest(allRecordings.get(position).ID);
                    // connect to tcp and start readiong and playing
                    recHandle.StartSound();
                    // The play request goes out before the sound handle is started, so the handle
                    // is already reading when the file arrives.
                    recHandle.soundNeeded = true;
                } else {
                    //ITS A DEMO
                    MediaPlayer mediaPlayer = new MediaPlayer();
                    try {
                        AssetFileDescriptor afd = null;
                        //For demo only!
                        switch (position) {
                            // The demo picks its asset by grid position. Position 1 and position 2
                            // each have their own file, and every other position, including 0,
                            // gets the default file.
                            case 1: {
                                afd = getAssets().openFd("startwindows.mp3");
                                break;
                            }
                            case 2: {
                                afd = getAssets().openFd("exitwindows.mp3");
                                break;
                            }
                            default: {
                                afd = getAssets().openFd("mike.mp3");
                                break;
                            }
                        }
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        // The player releases itself when playback completes. This local is the
                        // only reference to it.
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    } catch (IOException e) {
                        // the demo sound is simply not played
                    }
                }
            }

            // The timer is given endGMT minus startGMT. For example, a start of 100 and an end of
            // 112 give 12, so the UI resets 12000 ms later.
            playingPosition = position;
            //schedule UI stopper
            startRecordingStoperTimer(allRecordings.get(playingPosition).endGMT - allRecordings.get(playingPosition).startGMT);
        }
    };

    public void PlayRecording(long recID) {

    }

    /**
     * The delay is duration times 1000 ms when duration is above 1, and 1000 ms otherwise. For
     * example, 0, 1 or a negative value all give one second. If the sleep is interrupted, the stop
     * is posted early.
     */
    private void startRecordingStoperTimer(final int duration) {
        Thread timerThread = new Thread(new Runnable() {
            public void run() {
                long delay;
                if (duration > 1) {
                    delay = duration * 1000;
                } else {
                    delay = 1000;
                }
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The stop is posted to the UI handler because updateStopRecording changes views,
                // which this background thread must not do.
                myHandler.post(stopRecordingRUN);
            }
        });
        timerThread.start();
    }

    final Runnable stopRecordingRUN = new Runnable() {
        public void run() {
            updateStopRecording();
        }
    };

    private void updateStopRecording() {
        // Relies on playingPosition still pointing at the item that was playing. That is why it is
        // reset only after the mark is cleared.
        adapter.changePlaying(playingPosition, false);
        gridView.setEnabled(true);
        playingPosition = -1;
        if (!AppParams.DEMO) recHandle.StopSound();
    }

    /**
     * Builds a new list instead of clearing the old one. Entries of type 1 are kept only when
     * subID equals AppParams.USERID, and every other type is kept. For example, type 1 with
     * another user's subID is dropped, while type 2 is kept.
     */
    public void UpdateRecordings(ArrayList<Recording> recordings) {
        //remove everything on adapter
        allRecordings = new ArrayList<Recording>();
        //get only the recordings sent to/by our user
        for (Recording recording : recordings) {
            //type 1 recordings only when their subID is the current user
            if ((recording.typeID == 1 && recording.subID == AppParams.USERID)) {
                allRecordings.add(recording);
            } else if (recording.typeID != 1) { //every other type is kept
                allRecordings.add(recording);
            }
        }
        // The receiver may call this from any thread, so the adapter swap is posted to the UI
        // handler.
        myHandler.post(UpdateResultsRUN);

    }

    final Runnable UpdateResultsRUN = new Runnable() {
        public void run() {
            updateResultsInUi();
        }
    };

    /**
     * Rebuilds the adapter around the new allRecordings. When it finishes, playingPositions holds
     * one false per recording, so nothing shows as playing.
     */
    private void updateResultsInUi() {
        playingPositions = new ArrayList<Boolean>();
        for (int i = 0; i < allRecordings.size(); i++) {
            playingPositions.add(true);
        }
        adapter = new RecordingsGridViewAdapter(activity, context, allRecordings, playingPositions);
        playingPositions.clear();
        for (int i = 0; i < allRecordings.size(); i++) {
            playingPositions.add(false);
        }

        //update list
        updateNumberOfRecordings();
        gridView.setAdapter(adapter);
    }

    /**
     * Only asks the parent tab for the data. The result comes back later as a broadcast handled by
     * mReceiver.
     */
    private void GetRecordings(int GW_ID, int radioID) {
        //Ask the gateway for the recordings of this radio
        parentTab.getRecordings(GW_ID, radioID);
    }

    //Play
    public void SendPlayRequest(long recID) {
        parentTab.sendPlayRecordingRequest(recID);
    }

    //Receiver MSG
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Handles only the two action strings registered in registerBroadcastIntents. Any
            // other action falls through with no effect.
            String action = intent.getAction();
            //RECORDINGS_LOADED_OK
            if (action.equals("227")) {
                // Reads the shared AppParams.recordings that the parent tab filled before sending
                // the broadcast.
                UpdateRecordings(AppParams.recordings);
                updateNumberOfRecordings();
            } else if (action.equals("888")) {
                //IP changed
                textViewGateway.setText(parentTab.crtRadio.IP);
                GetRecordings(parentTab.crtRadio.GW_ID, parentTab.crtRadio.ID);
            }
        }
    };

    //Register Broadcast msg
    private void registerBroadcastIntents() {
        //catch msg for recordings loaded
        IntentFilter newFilter = new IntentFilter("227");
        // The same receiver is registered for each action. onDestroy unregisters it with one call.
        registerReceiver(mReceiver, newFilter);
        //catch msg changed IP
        newFilter = new IntentFilter("888");
        registerReceiver(mReceiver, newFilter);
    }
}
