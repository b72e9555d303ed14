package com.quabevel.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.quabevel.lib.Vehicle;

import java.util.ArrayList;

/**
 * Abstract live activity.
 *
 */
public abstract class AbstractLiveActivity extends AppCompatActivity {

	/** The parent tab. */
	private AbstractSDParentActivity parentTab;
	
	/**
	 * Gets the parent tab.
	 *
	 * @return the parent tab
	 */
	public AbstractSDParentActivity getParentTab() {
		// May be null until setParentTab is called; nothing here assigns it.
		return parentTab;
	}

	/**
	 * Sets the parent tab.
	 *
	 * @param parentTab the new parent tab
	 */
	public void setParentTab(AbstractSDParentActivity parentTab) {
		this.parentTab = parentTab;
	}

	/** The activity. */
	private Activity activity;
	
	/** The context. */
	private Context context;
	
	/** The saved instance state. */
	private Bundle savedInstanceState;

	/**
	 * Gets the activity.
	 *
	 * @return the activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Sets the activity.
	 *
	 * @param activity the new activity
	 */
	public void setActivity(Activity activity) {
		// Activity and context are kept separately, so callers must set both; neither is derived
		// from the other or from this instance.
		this.activity = activity;
	}

	/**
	 * Gets the context.
	 *
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Sets the context.
	 *
	 * @param context the new context
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Gets the saved instance state.
	 *
	 * @return the saved instance state
	 */
	public Bundle getSavedInstanceState() {
		return savedInstanceState;
	}

	/**
	 * Sets the saved instance state.
	 *
	 * @param savedInstanceState the new saved instance state
	 */
	public void setSavedInstanceState(Bundle savedInstanceState) {
		// The bundle is stored as given, so later changes by the caller show through here.
		this.savedInstanceState = savedInstanceState;
	}

    /**
     * Vehicles received.
     *
     * @param vehicles the vehicles
     */
	public abstract void vehiclesReceived(ArrayList<Vehicle> vehicles);

    /**
     * Vehicle status received.
     *
     * @param imei the imei
     * @param opCode the op code
     * @param vehStatus the veh status
     */
	public abstract void vehicleStatusReceived(long imei, int opCode,int vehStatus);
	
	/**
	 * Redraws the map from whatever state the subclass holds; takes no input.
	 */
	public abstract void refreshMap();

    /**
     * Emergency received.
     *
     * @param position the position
     * @param gpsLat the gps lat
     * @param gpsLong the gps long
     */
	public abstract void emergencyAlarmReceived(int position,double gpsLat,double gpsLong);

    /**
     * Poll received.
     *
     * @param position the position
     * @param gpsLat the gps lat
     * @param gpsLong the gps long
     */
	public abstract void pollReceived(int position,double gpsLat,double gpsLong);
	
	/**
	 * May return null if the subclass has not yet obtained a map.
	 */
	public abstract GoogleMap getMap();
}
