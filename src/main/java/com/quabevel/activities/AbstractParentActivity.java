package com.quabevel.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quabevel.bluetooth.BluetoothTether;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.R;
import com.quabevel.services.TCPhandler;
import com.quabevel.services.TCPmsgParser;

/**
 * The Class AbstractParentActivity is the abstract class for parent activity.
 *
 */
public abstract class AbstractParentActivity extends TabActivity
{
	
	/** The relative layout menu. */
	public RelativeLayout relativeLayoutMenu;
	
	/** The imageV loading. */
	public ImageView imageViewLoading;
	
	/** The layout loading. */
	public RelativeLayout layoutLoading;
	
	/** The debug. */
	public boolean displayLogCat = false;

	/////Module Bluetooth
    /** The my handler. */
	public Handler myHandler = new Handler();
    /** The bluetooth tether. */
    public BluetoothTether bluetoothTether = null;
    /** The m receiver. */
    public BroadcastReceiver mReceiver = null;
	////
	
	/** The activity. */
	public Activity activity;
	
	/** The m notification manager. */
	public NotificationManager mNotificationManager;
	
	/** The context. */
	public Context context;

    /** The tcp. */
    protected TCPhandler tcp = null;
    
    /** The tcp parser. */
    protected TCPmsgParser tcpParser = null;

	/**
	 * Gets the TCP state.
	 *
	 * @return the TCP state
	 */
	public Object getTCPState() {
		
		// The result is a String or null, not a Boolean, so callers must compare against "true" or
		// "false" rather than cast.
		if(tcp != null && tcp.isConnectionUP){
			return "true";
		}else if(tcp != null && tcp.isConnectionUP == false) {
			return "false";
		}
		// Null means no TCP handler exists yet, which differs from a handler whose connection is
		// down.
		return null;
	}
	
	/**
	 * Show menu.
	 *
	 * @param show the show
	 */
	public void showMenu(boolean show) {
		
		// Before the menu layout is bound this is a silent no-op.
		if (relativeLayoutMenu == null) {
			return;
		}

		// These two guards skip the animation when the menu already has the requested state, so
		// repeated calls do not replay the slide.
		if (!relativeLayoutMenu.isShown() && show == false) {
			return;
		}

		if (relativeLayoutMenu.isShown() && show == true) {
			return;
		}

		// Bottom slide-in for showing, bottom slide-out for hiding; the visibility change below
		// takes effect at once while the animation plays.
		Animation anim = null;

		if (show) {
			anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
		} else {
			anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		}

		// Clearing first stops a half-finished slide before the new one starts.
		relativeLayoutMenu.clearAnimation();
		relativeLayoutMenu.startAnimation(anim);
		relativeLayoutMenu.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Checks if is menu visibile.
	 *
	 * @return true, if is menu visibile
	 */
	public boolean isMenuVisibile() {

		// With no layout the menu counts as hidden.
		if (relativeLayoutMenu == null) {
			return false;
		}

		// Only VISIBLE counts; INVISIBLE and GONE both return false.
		if (relativeLayoutMenu.getVisibility() == View.VISIBLE) {
			return true;
		}

		return false;
	}

	/**
	 * Stop audio.
	 */
	public abstract void stopAudio();
	
	/**
	 * Stop tcp.
	 */
	public abstract void stopTCP();
	
	/**
	 * Stop tethering.
	 */
	public abstract void stopTethering();
	
	/**
	 * Recreate tcp connection.
	 */
	public abstract void recreateTCPConnection();
	
	/**
	 * Sets the radio activity.
	 *
     * @param activity
	 */
	public abstract void setRadioActivity(AbstractRadioActivity activity);
	
	/**
	 * Sets the messages activity.
	 *
     * @param activity
	 */
	public abstract void setMessagesActivity(AbstractMessagesActivity activity);

	/**
	 * Execute network stuff.
	 *
	 * @param cmd the cmd
	 */
	public abstract void executeNetworkStuff(String[] cmd);

	/**
	 * Send sms.
	 *
	 * @param contactName the contact name
	 * @param privateID the private id
	 * @param sms the sms
	 */
	public abstract void sendSMS(String contactName, long privateID, String sms);

	/**
	 * Send ptt.
	 *
	 * @param option the option
	 * @param contactID the contact id
	 */
	public abstract void sendPTT(int option, long contactID);

	/**
	 * Send call type.
	 *
	 * @param callType the call type
	 * @param id the id
	 */
	public abstract void sendCallType(int callType, long id);

	/**
	 * Send reset.
	 */
	public abstract void sendReset();

	/**
	 * Send dekey.
	 */
	public abstract void sendDekey();

	/**
	 * Send emergency.
	 *
     * @param option
	 */
	public abstract void sendEmergency(int option);

    /**
     * Send emergency.
     *
     * @param option
     * @param privateID the private id
     */
	public abstract void sendEmergency(int option, long privateID);

	/**
	 * Unregister receivers.
	 *
     * @param receiver
	 */
	public abstract void unregisterReceivers(BroadcastReceiver receiver);
	
	/**
	 * Display toast.
	 *
	 * @param msg the msg
	 */
	public abstract void displayToast(String msg);
	
	/**
	 * When back pressed.
	 *
	 * @param loadingResult the loading result
	 */
	public abstract void whenBackPressed(AppParams.ActivityResult loadingResult);
	
	/**
	 * When menu pressed.
	 */
	public abstract void whenMenuPressed();

	/**
	 * Enable menu buttons.
	 *
	 * @param enable the enable
	 */
	public abstract void enableMenuButtons(boolean enable);
	
	/**
	 * Change language.
	 */
	public abstract void changeLanguage();

	/**
	 * Sets the zone and channel.
	 *
	 * @param crtZone the crt zone
	 * @param crtChannel the crt channel
	 * @param newZone the new zone
	 * @param newChannel the new channel
	 */
	public abstract void getSetZoneAndChannel(int crtZone, int crtChannel, int newZone, int newChannel);

    /**
     * Gets the vehicle by id.
     *
     * @param vehicleId the vehicle id
     * @return the vehicle by id
     */
	public abstract Contact getVehicleById(long vehicleId);
	
	/**
	 * Start audio handler.
	 */
	public abstract void startAudioHandler();

	/**
	 * Gets the radio status.
	 *
	 * @param currentZoneOffset the current zone offset
	 * @param channelNR the channel nR
	 */
	public abstract void getRadioStatus(int currentZoneOffset, int channelNR);
	
	/**
	 * Cancel notification.
	 *
	 * @param notificationID the notification id
	 */
	public abstract void cancelNotification(int notificationID);

	/**
	 * Removes the iTCP listener.
	 */
	public abstract void removeITCPListener();
}
