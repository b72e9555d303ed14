/*
 * Shows the alarm list in a grid inside the parent TabLayoutActivity tab and lets the user
 * acknowledge an alarm by tapping it. Outside demo mode, onResume asks the parent tab's
 * executeNetworkStuff for alarms with command "9", and a tap sends command "10". updateAlarms
 * takes a new list and its ack state, and updateACK redraws the tapped cell. allAlarms and
 * acknowledged are parallel lists indexed by grid position, and a tap stores ackPosition and the
 * tapped view, which the acknowledgement redraw later reads.
 */
package com.quabevel.safedispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.quabevel.adapters.AlertGridViewAdapter;
import com.quabevel.lib.Alarm;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;

import java.util.ArrayList;
import java.util.Locale;

public class AlarmActivity extends Activity {

    private static final String ALARM = "alarm";

    private AlertGridViewAdapter adapter;
    private Context context;
    private ArrayList<Alarm> allAlarms = new ArrayList<Alarm>();
    /**
     * One flag per alarm in allAlarms, true when that alarm's ack is 1; the adapter is built from
     * this list, so a replaced list needs a new adapter.
     */
    private ArrayList<Boolean> acknowledged = new ArrayList<Boolean>();
    /**
     * Grid position of the last tap; the acknowledgement redraw uses it, so a tap must come before
     * updateACK.
     */
    private int ackPosition;
    private View convertViewAlarm;
    private Bundle savedInstanceState;
    private TabLayoutActivity parentTab;

    private GridView gridView;

    /**
     * Bound to the main looper, so posted runnables touch the views and lists on the UI thread.
     */
    private final Handler myHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSavedInstanceState(savedInstanceState);
        setParentTab((TabLayoutActivity) this.getParent());

        // Applies the language in AppParams.LANGUAGETMP to the base context's resources before the
        // layout is inflated, so strings load in that language.
        Locale locale = new Locale(AppParams.LANGUAGETMP);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        context = this;

        setContentView(R.layout.tabalarm);
        gridView = (GridView) findViewById(R.id.gridViewAlarms);
        adapter = new AlertGridViewAdapter(this, getAllAlarms(), context, acknowledged);

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(onItemClickListener);

        TextView textView1 = (TextView) findViewById(R.id.textView1);
        textView1.setTypeface(Typeface.createFromAsset(getAssets(), "Sketch_Block.ttf"));
        textView1.setTextSize(24);

        // Stores this activity in the parent tab's alarmActivity field.
        this.getParentTab().alarmActivity = this;
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                SM.Debug(" ### CLICK Alarm : " + position);
            setConvertViewAlarm(view);
            ackPosition = position;
            // Demo mode marks the alarm acknowledged locally and redraws at once, on the UI thread
            // this listener runs on; any string other than ALARM selects the acknowledgement
            // branch.
            if (AppParams.DEMO) {
                getAllAlarms().get(position).ack = 1;
                updateResultsInUi("else");
            } else setACK(getAllAlarms().get(position).idx, getAllAlarms().get(position).type, getAllAlarms().get(position).unitName);

        }

        private void setACK(int idx, int type, String unitName) {
                // Command "10" carries the alarm's idx, type and unit name through the parent tab.
                getParentTab().executeNetworkStuff(new String[]{"10", idx + "", type + "", unitName});
        }
    };

    @Override
    public void onBackPressed() {
        // Non-cancelable dialog: logout and exit hand the choice to the parent tab, and cancel
        // only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.exit))
                .setCancelable(false)
                .setNeutralButton(getString(R.string.logout), (dialog, id) -> getParentTab().whenBackPressed(AppParams.ActivityResult.logout))

                .setPositiveButton(getString(R.string.ext), (dialog, id) -> getParentTab().whenBackPressed(AppParams.ActivityResult.exit))


                .setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.cancel());
        AlertDialog alert = builder.create();

        alert.show();
    }
	
    @Override
    public void onPause () {
    	super.onPause();
		SM.Debug("onPause");
    }
	
    @Override
    public void onResume () {
        super.onResume();

        if (!AppParams.DEMO)getAlarms();
        else { // Delete ACK
            // Walks backwards so that removing an acknowledged alarm doesn't shift alarms not yet
            // visited; the remaining alarms get fresh false flags.
            for(int i = getAllAlarms().size()-1; i>=0; i--) if (getAllAlarms().get(i).ack == 1) getAllAlarms().remove(i);
            acknowledged = new ArrayList<Boolean>();
            for(int i = 0; i< getAllAlarms().size(); i++) acknowledged.add(false);
            updateResultsInUi(ALARM);
        }

        SM.Debug("onResume");
    }

    public void updateAlarms (ArrayList<Alarm> alarms) {
        // The lists are replaced on the UI thread, where taps and the grid read them.
        if (Looper.myLooper() != Looper.getMainLooper()) { myHandler.post(() -> updateAlarms(alarms)); return; }
        SM.Debug("## updateAlarms: " + alarms.size());
        setAllAlarms(alarms);
        acknowledged = new ArrayList<Boolean>();
        // Flags follow each alarm's ack, so acks 1, 0 give [true, false]. The unit name comes from
        // the parent tab's vehicle table by sc_id and stays unchanged when no vehicle matches.
        for(Alarm a: getAllAlarms()) {
            acknowledged.add(a.ack == 1);
            SM.Debug(ALARM, "SC_ID> " + a.sc_id + "   |  " + (getParentTab().getVehHashByScId().get(a.sc_id) == null ? "null" : getParentTab().getVehHashByScId().get(a.sc_id).name));
            if (getParentTab().getVehHashByScId().get(a.sc_id) != null) a.unitName = getParentTab().getVehHashByScId().get(a.sc_id).name;
        }

        // Posted rather than called, so the grid is rebuilt after the current message finishes.
        myHandler.post(updateResultsRUN);
    }

    final Runnable updateResultsRUN = () -> updateResultsInUi(ALARM);

    /**
     * ALARM rebuilds the adapter from the current lists. Any other value updates only the tapped
     * cell: it calls changeACK on the adapter, then sets the icon from acknowledged at
     * ackPosition, alert_off when true and siren otherwise.
     */
    private void updateResultsInUi(String alarm) {
        if (alarm.equals(ALARM)) {
            adapter = new AlertGridViewAdapter(this, getAllAlarms(), context, acknowledged);
            gridView.setAdapter(adapter);
        } else {
            adapter.changeACK(ackPosition);
            SM.Debug("Set ACK: " + ackPosition+ "  | " + (Boolean.TRUE.equals(acknowledged.get(ackPosition)) ? "true" : "false"));
            // The holder is the tag of the cell saved by the last tap.
            AlertGridViewAdapter.ViewHolder holder = (AlertGridViewAdapter.ViewHolder) getConvertViewAlarm().getTag();
            boolean acknowledge = Boolean.TRUE.equals(acknowledged.get(ackPosition));
            if (acknowledge == Boolean.TRUE) {
                switch (acknowledge ? 1 : 0) {
                    case 1:
                        holder.imageViewAlert.setImageResource(R.drawable.alert_off);
                        break;
                    case 0:
                        holder.imageViewAlert.setImageResource(R.drawable.siren);
                        break;
                    default:
                        throw new IllegalStateException("Unexpected value: " + (Boolean.TRUE.equals(acknowledged.get(ackPosition)) ? 1 : 0));
                }
            } else
                holder.imageViewAlert.setImageResource(R.drawable.siren);
        }
    }

    final Runnable updateAckRUN = () -> {
        SM.Debug(" updateACK: ");
        updateResultsInUi("adapter");
    };

    public void updateACK() {
        // Can be called from any thread, since the redraw is posted to the main looper; it uses
        // the position of the most recent tap.
        myHandler.post(updateAckRUN);
    }

    private void getAlarms() {
        // Command "9" with the user id requests the alarm list.
        getParentTab().executeNetworkStuff(new String[] {"9", AppParams.USERID + ""});
    }

    // *************************** Getters && Setters ***************************
    public TabLayoutActivity getParentTab() {
        return parentTab;
    }

    public void setParentTab(TabLayoutActivity parentTab) {
        this.parentTab = parentTab;
    }

    public ArrayList<Alarm> getAllAlarms() {
        return allAlarms;
    }

    public void setAllAlarms(ArrayList<Alarm> allAlarms) {
        this.allAlarms = allAlarms;
    }

    public View getConvertViewAlarm() {
        return convertViewAlarm;
    }

    public void setConvertViewAlarm(View convertViewAlarm) {
        this.convertViewAlarm = convertViewAlarm;
    }

    public Bundle getSavedInstanceState() {
        return savedInstanceState;
    }

    public void setSavedInstanceState(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
    }
}
