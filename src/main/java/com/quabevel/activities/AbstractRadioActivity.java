package com.quabevel.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ArrayAdapter;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.Zone;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.Timer;

/**
 * The Class AbstractRadioActivity is the activity for the radio section.
 *
 */
public abstract class AbstractRadioActivity extends Activity
{
	/** The parent tab. */
	public AbstractParentActivity parentTab;
	
	/** The activity. */
	public Activity activity;
	
	/** The context. */
	public Context context;
	
	/** The adapter. */
	public ArrayAdapter<String> adapter;
	
	/** The in call. */
	public IncCall incCall;
	
	/** The emerg. */
	public Emerg emerg;
	
	/** The dialog external. */
	public Dialog dialogExternal;
	
	/** The emergency on. */
	public boolean emergencyOn = false;					// false = off  | true = on
	
	/** The pttON off. */
	public boolean pttONoff = false; 					// false = off  | true = on
	
	/** The ch msg. */
	public String chMsg = "";
	
	/** The timer ptt on. */
	public Timer timerPTTOn;
	
	/** The timer call type. */
	public Timer timerCallType;
	
	/** The timer in call. */
	public Timer timerInCall;
	
	/** The m handler. */
	public Handler myHandler = new Handler();
	
	/**
	 * Stop timer in call.
	 */
	public void stopTimerInCall() {
		
		// Throws NullPointerException if no in-call timer is running; callers must check
		// timerInCall first. Setting it to null afterwards means a second call also throws.
		timerInCall.cancel();
		timerInCall.purge();
		timerInCall = null;
	}

	/**
	 * Gets the name4 private id.
	 *
	 * @param _id the _id
	 * @return the name4 private id
	 */
	public String getName4PrivateID(long _id) {
		
		try {
			// Only private contacts (contactType 1) match an id. If the shared list changes during
			// the scan, or no match is found, the id itself is returned as text, e.g. 1205 gives
			// "1205".
			ListIterator<Contact> iter = AppParams.listContacts.listIterator();
			while (iter.hasNext()) {
				Contact _ct = iter.next();
				if (_ct.id == _id && _ct.contactType == 1)
						return _ct.name;
			}
		} catch (ConcurrentModificationException ex) {
			return "" + _id;
		}
		
		return  "" + _id;
	}

    /**
     * Gets the all contacts name.
     *
     * @param callType the call type
     * @param listContacts the list contacts
     * @return the all contacts name
     */
	public static ArrayList<String> getAllContactsName(String callType,ArrayList<Contact> listContacts){
		
		// "Call" is matched case-sensitively and adds every contact; the private and group labels
		// ignore case and filter by contactType 1 or 2. If the list changes mid-scan, the names
		// gathered so far are returned.
		ArrayList<String> all = new ArrayList<String>();
		try{
		    ListIterator<Contact> iter = listContacts.listIterator();
		    while(iter.hasNext()){
		    	
		    	Contact _ct = iter.next();
		    	if(callType.equals("Call")){
		    		all.add(_ct.name);
		    	}
		    	if((callType.equalsIgnoreCase("Private Call")) && (_ct.contactType == 1)){
		    		all.add(_ct.name);
		    	}else if((callType.equalsIgnoreCase("Group Call")) && (_ct.contactType == 2)){
		    		all.add(_ct.name);
		    	}
		    }
		}catch(ConcurrentModificationException ex){
		}
		return all;
	}

    /**
     * Gets the all contacts i ds.
     *
     * @param callType the call type
     * @param listContacts the list contacts
     * @return the all contacts i ds
     */
	public static ArrayList<Long> getAllContactsIDs(String callType,ArrayList<Contact> listContacts){
		
		// Same filtering as getAllContactsName, so for the same arguments the two lists line up
		// index by index.
		ArrayList<Long> all = new ArrayList<Long>();
		try{
		    ListIterator<Contact> iter = listContacts.listIterator();
		    while(iter.hasNext()){
		    	
		    	Contact _ct = iter.next();
		    	if(callType.equals("Call")){
		    		all.add(_ct.id);
		    	}
		    	if((callType.equalsIgnoreCase("Private Call")) && (_ct.contactType == 1)){
		    		all.add(_ct.id);
		    	}else if((callType.equalsIgnoreCase("Group Call")) && (_ct.contactType == 2)){
		    		all.add(_ct.id);
		    	}
		    }
		}catch(ConcurrentModificationException ex){
		}
		return all;
	}
	
	/**
	 * Gets the GroupID for group name.
	 *
	 * @param _groupName the _group name
	 * @return the group id4 name_old
	 */
	public long getGroupID4Name_old(String _groupName) {
		
		// A name that matches no group is parsed as a numeric id, e.g. "42" gives 42. Text that is
		// not a number gives -1, and a concurrent list change also gives -1.
		long _id = -1;
		try {
			ListIterator<Contact> iter = AppParams.listContacts.listIterator();
			while (iter.hasNext()) {
				Contact _ct = iter.next();
				if (_ct.name.equals(_groupName) && _ct.contactType == 2)
						return _ct.id;
			}
			
			try {
				_id = Long.parseLong(_groupName);
			} catch (Exception ex) {
			}
		} catch (ConcurrentModificationException ex) {
			return _id;
		}
		
		return _id;
	}
	
	/**
	 * Gets the PrivateID for contact name.
	 *
	 * @param _prvName the _prv name
	 * @return the private id4 name_old
	 */
	public long getPrivateID4Name_old(String _prvName) {
		
		// Same fallback as the group lookup, but it matches only contactType 1 entries.
		long _id = -1;
		try {
			ListIterator<Contact> iter = AppParams.listContacts.listIterator();
			while (iter.hasNext()) {
				Contact _ct = iter.next();
				if (_ct.name.equals(_prvName) && _ct.contactType == 1)
						return _ct.id;
			}
			
			try {
				_id = Long.parseLong(_prvName);

			} catch (Exception ex) {
			}
		} catch (ConcurrentModificationException ex) {
			return _id;
		}
		
		return _id;
	}

    /**
     * Gets the name4 group id.
     *
     * @param _id the _id
     * @return the name4 group id
     */
	public String getName4GroupID(long _id) {
		
		// Group counterpart of getName4PrivateID: only contactType 2 matches, otherwise the id is
		// returned as text.
		try {
			ListIterator<Contact> iter = AppParams.listContacts.listIterator();
			while (iter.hasNext()) {
				Contact _ct = iter.next();
				if (_ct.id == _id && _ct.contactType == 2) 
					return _ct.name;
			}
		} catch (ConcurrentModificationException ex) {
			return "" + _id;			
		} 
		
		return  "" + _id;
	}

    /**
     * Show dialog.
     *
     * @param title the title
     * @param message the message
     */
	public abstract void ShowDialog(String title, String message);
	
	/**
	 * Display toast.
	 *
	 * @param msg the msg
	 */
	public void displayToast(String msg) {
		// Needs parentTab to be set, or this throws NullPointerException.
		parentTab.displayToast(msg);
	}

    /**
     * Send PTT from blue tooth.
     *
     * @param b the b
     */
    public abstract void sendPTTFromBlueTooth(boolean b);

	/**
	 * Stop audio handler.
	 */
	public abstract void stopAudioHandler();

	/**
	 * Gets the NR4 zone_old.
	 *
	 * @param zoneName the zone name
	 * @return the NR4 zone_old
	 */
	public int getNR4Zone_old(String zoneName) {

		// The first zone with an exactly equal name wins; -1 means no match. A concurrent change
		// to listZones is not caught here.
		for (Zone _zon : AppParams.listZones) {
			
			if(_zon.ZoneName.equals(zoneName)){
				return _zon.id;
			}
        }
        return -1;
    }

    /**
     * Gets the NR4 c h_old.
     *
     * @param CHName the CH name
     * @return the NR4 c h_old
     */
    public int getNR4CH_old(String CHName) {

		// Searches only the current zone's channels; a null crtZone throws.
		for (Channel _ch : AppParams.crtZone.channelList) {
			if (_ch.chName.equals(CHName)) {
				return _ch.id;
			}
		}
		return -1;
	}

	/**
	 * Gets the audio handler state.
	 *
	 * @return the audio handler state
	 */
	public abstract Object getAudioHandlerState();

	/**
	 * PTTclick.
	 *
	 * @param x the x
	 */
	public void PTTclick(int x){};

    /**
     * Inits the udp.
     */
    public abstract void initUDP();

	/**
	 * Start audio handler.
	 */
	public abstract void startAudioHandler();
}
