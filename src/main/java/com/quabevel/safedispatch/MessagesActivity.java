/*
 * Runs the dispatcher's text messaging tab in two modes chosen by LASTMESSAGES: a list of the
 * latest message per unit, or one conversation with the unit held in scId. Requests go out through
 * the parent tab's executeNetworkStuff. Replies come back through updateSMS, confirmSMS and
 * newSMS, which change the per-unit cache tableSMS and then post updateResultsInUi to the main
 * looper to rebuild the grid adapter. Each sent message gets a seq_idx that seqIDSMSHash maps to
 * its unit until an acknowledgment marks it status 2. In demo mode the code makes no requests and
 * simulates sends and replies locally.
 */
package com.quabevel.safedispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.adapters.ConversationGridViewAdapter;
import com.quabevel.adapters.MessagesGridViewAdapter;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Msg;
import com.quabevel.lib.SM;
import com.quabevel.lib.SMS;
import com.quabevel.lib.Vehicle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;

public class MessagesActivity extends Activity {
	
	/**
	 * The only ACTION value that updateResultsInUi handles, and the only value ACTION is given
	 * here (its default is also 0).
	 */
	private static final int MSG_UPDATE = 0;
	
	private GridView gridView;
	private MessagesGridViewAdapter mAdapter;
	private EditText editTextMsg;
	private Button imageButtonSend;
	/**
	 * One entry per message in the last-messages reply, newest first because updateSMS inserts
	 * each at index 0.
	 */
	private ArrayList<Msg> listLastMessages = new ArrayList<Msg>();
	/**
	 * Rebuilt on each conversation redraw. Index i of this list and of dispatcherPositions
	 * describe the same message.
	 */
	private ArrayList<Msg> listSpecificConversation = new ArrayList<Msg>();
	/**
	 * True at index i when message i has source id 0, which the conversation adapter gets as its
	 * dispatcher flag.
	 */
	private ArrayList<Boolean> dispatcherPositions= new ArrayList<Boolean>();
	private ConversationGridViewAdapter convAdapter;
	private TabLayoutActivity parentTab;
    private Activity activity;
    private Bundle savedInstanceState;
    /**
     * True shows the last-messages list, false shows the conversation with scId, and every request
     * and redraw branches on it.
     */
    public boolean LASTMESSAGES = true;
    /**
     * Lets onResume load vehicles and request the list only once, after the parent first reports a
     * TCP state.
     */
    private boolean FIRST = true;
	private ImageView imageViewSelectedContact;
	private TextView textViewSelectedContact; 
	private LinearLayout layoutSend, layoutHeader, layoutHeaderConversation;
	private Context context;
	/**
	 * Message cache per unit sc_id. updateSMS keeps it sorted by timeGMT so that the last element
	 * is the newest, and that element's time is the starting point of the next fetch.
	 */
	final private Hashtable<Long,ArrayList<SMS>> tableSMS = new Hashtable<Long,ArrayList<SMS>>();
	/**
	 * Maps the seq_idx of each sent message to its unit id until confirmSMS receives its
	 * acknowledgment and removes it.
	 */
	final private Hashtable<String,Long> seqIDSMSHash = new Hashtable<String,Long>();
	/**
	 * The network callbacks below post view changes through this handler, so they run on the main
	 * thread.
	 */
	final private Handler myHandler = new Handler(Looper.getMainLooper());
	private ArrayList<String> allVehicleNames =new ArrayList<String>();
	private ArrayList<Vehicle> allVehicle =new ArrayList<Vehicle>();
	/**
	 * Stays 0 until a unit is chosen from the list or from the recipient dialog.
	 */
	private long scId = 0;
	private int unitType = 0;
	private int ACTION;

	public Bundle getSavedInstanceState() {
		return savedInstanceState;
	}

	public void setSavedInstanceState(Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setSavedInstanceState(savedInstanceState);

		parentTab = (TabLayoutActivity) getParent();
		context = this;
		activity = this;
		
		// The locale is applied to the base resources before setContentView, so the layout and
		// getString use the chosen language.
		Locale locale = new Locale(AppParams.LANGUAGETMP); 
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.tabtext);

		layoutSend = (LinearLayout)findViewById(R.id.layoutSendMsg);
		// The screen starts in last-messages mode, so the send bar and the conversation header are
		// hidden.
		layoutSend.setVisibility(View.GONE);

		layoutHeader = (LinearLayout)findViewById(R.id.layoutHeader);
		
		layoutHeaderConversation = (LinearLayout)findViewById(R.id.layoutHeaderConversation);
		layoutHeaderConversation.setVisibility(View.GONE);

        textViewSelectedContact = (TextView)findViewById(R.id.textViewSelectedContact);
        imageViewSelectedContact = (ImageView)findViewById(R.id.imageViewSelectedContact);
		
		ImageView imageViewBarcodeScanner = (ImageView) findViewById(R.id.imageBarcode);
		// If no installed app handles the scan action, startActivityForResult throws, and the
		// catch shows an error dialog. A result returns to onActivityResult with request code 0.
		imageViewBarcodeScanner.setOnClickListener((View v) -> {
            try { 
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                startActivityForResult(intent, 0);
            } catch (Exception e) {
                showErrorDialog(getResources().getString(R.string.barcodeError));
            }
        });
		TextView titleTV = (TextView)findViewById(R.id.textView1);


		Typeface face=Typeface.createFromAsset(getAssets(), "Sketch_Block.ttf");
		titleTV.setTypeface(face);
		titleTV.setTextSize(24f);

        mAdapter = new MessagesGridViewAdapter(this, listLastMessages);
        // Starts with empty lists. updateResultsInUi replaces it with a new adapter each time it
        // draws a conversation.
        convAdapter = new ConversationGridViewAdapter(this, listSpecificConversation,dispatcherPositions,new ArrayList<Boolean>());
		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setAdapter(mAdapter);
		// In list mode a tap opens that unit's conversation. LASTMESSAGES is cleared before the
		// fetch, so the reply is merged into the unit's cache. Demo mode gets no reply, so it
		// redraws right away.
		gridView.setOnItemClickListener((parent, v, position, id) -> {

            if(LASTMESSAGES) {
                Msg selectedUnit = mAdapter.getItem(position);
                setScId(selectedUnit.from.sc_id);
                SM.Debug("Selected scId: " + getScId());

                LASTMESSAGES = false;
                getSMS4unit(getScId());
                setUnitType((int)selectedUnit.from.driver_id);
            }
            if(AppParams.DEMO){
                ACTION = 0;
                updateResultsInUi();
            }
        });

		ImageButton imageButtonAddNewRecipient = (ImageButton) findViewById(R.id.imageButtonAdd);
		imageButtonAddNewRecipient.setOnClickListener((View v) -> {
            showDialog();
        });

        imageButtonSend = (Button) findViewById(R.id.imageButtonSend);
        // The worker thread waits 500 ms and then posts the re-enable, which also clears the text.
        // In demo mode it waits 5500 ms more, so the simulated reply arrives about 6 s after the
        // tap.
        imageButtonSend.setOnClickListener((View v) -> {

            sendSMS(getScId(), editTextMsg.getText().toString());
            Toast.makeText(context, "Sending message...", Toast.LENGTH_SHORT).show();
            // disable button & edit text, they are enabled again after half a second
            editTextMsg.setEnabled(false);
            imageButtonSend.setEnabled(false);
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                    myHandler.post(enableButtonRUN);

                    if(AppParams.DEMO){
                        Thread.sleep(5500);
                        myHandler.post(demoReceivedSMSRUN);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that catching InterruptedException clears.
                    Thread.currentThread().interrupt();
                }
            }).start();
        });
		
		ImageButton imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
		// Returns to list mode and asks for the latest messages. In demo mode getLastSMS already
		// redraws, so this second call redraws again.
		imageButtonBack.setOnClickListener((View v) -> {
            LASTMESSAGES = true;

            getLastSMS();
            if(AppParams.DEMO){
                updateResultsInUi();
            }
        });
		editTextMsg = (EditText)findViewById(R.id.editTextMsg);
		gridView.setId(1);
		registerForContextMenu(gridView);
		// Gives the parent tab a reference to this screen.
		parentTab.messageActivity = this;
	}

	final Runnable enableButtonRUN = this::updateEnableButtonsUI;

	/**
	 * Simulates, in demo mode, a reply from the open unit. It follows the demo branch of sendSMS:
	 * it stamps a seq_idx, appends the reply to the unit's cache when one exists, and updates or
	 * adds the unit's last-messages entry.
	 */
	final Runnable demoReceivedSMSRUN = new Runnable(){
		public void run() {
			parentTab.setImei(getScId()+"");
			parentTab.updateResultsInUi("realpha");
			int now = (int) (System.currentTimeMillis()/1000);
			String seq_idx = "1."+now;
			seqIDSMSHash.put(seq_idx,getScId());
			ArrayList<SMS> smsArray = tableSMS.get(getScId());
			SMS sms4unit = new SMS(0,0,now, "i got your sms", (long)0, getScId());
			sms4unit.seq_idx = seq_idx;
			if(smsArray != null){
				smsArray.add(sms4unit);
			}
			boolean modified = false;
			for(Msg msg:listLastMessages){
				if(msg.from.sc_id == getScId()){
					modified = true;
					msg.message = "i got your sms";
					msg.received = Calendar.getInstance().getTime();
				}
			}
			// When the unit has no list entry yet, one is added. Its vehicle is the last one
			// matching scId, or null if none matches.
			if(!modified){
				Vehicle vehicle=null;
				for(Vehicle veh:getAllVehicle())
					if(veh.sc_id == getScId())
						vehicle = veh;
				listLastMessages.add(new Msg(vehicle, "i got your sms", Calendar.getInstance().getTime(),seq_idx));
			}
			SM.Debug("time: "+now+"   |   "+Calendar.getInstance().getTime());
			updateResultsInUi();
		}
	};


    @Override
    public void onBackPressed() {
		// Not cancelable, so only one of the three buttons closes it. Logout and exit are handed
		// to the parent tab.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit))
		.setCancelable(false)
		.setNeutralButton(getString(R.string.logout), (DialogInterface dialog, int id) ->
				parentTab.whenBackPressed(AppParams.ActivityResult.logout))
		.setPositiveButton(getString(R.string.ext), (DialogInterface dialog, int id) ->
				parentTab.whenBackPressed(AppParams.ActivityResult.exit))
		.setNegativeButton(getString(R.string.cancel), (DialogInterface dialog, int id) ->
				dialog.cancel());

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		SM.Debug("onPause");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The parent's TCP state must be non-null first. Vehicles are loaded before the request,
		// because updateVehicles creates the caches the replies are merged into.
		if((parentTab.getTCPState() != null) && FIRST){
        	updateVehicles(parentTab.getAllVehicle());
        	FIRST = false;
        	if(LASTMESSAGES)
            parentTab.executeNetworkStuff(new String[]{"5", ""+AppParams.USERID });
        }
		
		SM.Debug("onResume");
	}
	
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// Request code 0 is the scanner. The scanned text is added to the end of whatever is
    	// already in the message field.
    	if (requestCode == 0 ){ 
    		if (resultCode == RESULT_OK) {

    			String contents = intent.getStringExtra("SCAN_RESULT");
    			String format = intent.getStringExtra("SCAN_RESULT_FORMAT");

    			// Handle successful scan
    			editTextMsg.setText(String.format("%s%s", editTextMsg.getText().toString(), contents));
    			Toast toast = Toast.makeText(this, getResources().getString(R.string.barcodeContent)+":"+ contents + " with format:" + format, Toast.LENGTH_LONG);
    			toast.show();
    		} 
    	} 
    }
	
	/**
	 * Fetches the unit's messages from the given time instead of the cache's last time. newSMS
	 * passes the time of the incoming message here.
	 */
	private void getSMS4UnitWithTime(long id, long time_received){
		if(!AppParams.DEMO) {
			parentTab.executeNetworkStuff(new String[]{"6", ""+id, ""+ time_received});
			SM.Debug(" ####   GetSMS4uni:"+id);
		}
	}
	
	// get sms for unit
	private void getSMS4unit(long id){
		if(!AppParams.DEMO) {
			SM.Debug("getSMS4unit : " + id);
			long timeReceived = 0;
			// The starting time is the timeGMT of the last, newest cached message, or 0 when the
			// cache is missing or empty. For example, a cache ending at time 1200 sends {"6", id,
			// "1200"}.
			ArrayList<SMS> smsArray = tableSMS.get(id);
			if (smsArray != null) {
				if (!smsArray.isEmpty()) {
					timeReceived = smsArray.get(smsArray.size() - 1).timeGMT;
				}
			}
			
			//vechi pt ca am timpul ala ca 1.125676233 ca sa pot identifica textele emise la 123
			if (String.valueOf(timeReceived).contains(".")) {
				try{
				timeReceived = Long.parseLong(String.valueOf(timeReceived).split("\\.")[1]);
				} catch(Exception e){
					timeReceived = Long.parseLong(String.valueOf(timeReceived).replace(".",""));
				}
			}
			parentTab.executeNetworkStuff(new String[]{"6", ""+id, "" + timeReceived});
			SM.Debug(" ####   GetSMS4uni:" + id);
		}
	}
	
	/**
	 * Refreshes whichever mode is showing: the full list for the user, or the open unit's messages
	 * after its newest cached time. Demo mode only redraws.
	 */
	public void getLastSMS(){
		if(!AppParams.DEMO) {
			if (LASTMESSAGES) {
				parentTab.executeNetworkStuff(new String[]{"5", "" + AppParams.USERID});
			} else {
				ArrayList<SMS> smsArray = tableSMS.get(getScId());
				long timeReceived = 0;
				if (smsArray != null) {
					if (!smsArray.isEmpty()) {
						timeReceived = smsArray.get(smsArray.size() - 1).timeGMT;
					}
				}
				parentTab.executeNetworkStuff(new String[]{"6", "" + getScId(), "" + timeReceived});
			}
		}else{
			updateResultsInUi();
		}
	}
	
	/**
	 * The message is cached locally with status 0 before the server answers, so it shows at once.
	 * Its seq_idx is "1." plus the current second, for example "1.1200" for now = 1200, and it
	 * travels with request "24" so the acknowledgment can find it.
	 */
	private void sendSMS(long id, String text){
		if(!AppParams.DEMO) {
			int now = (int) (System.currentTimeMillis() / 1000);
			String seq_idx = "1." + now;
			seqIDSMSHash.put(seq_idx, id);
			SMS sms4unit = new SMS(0, 0, now, text, id, (long) 0);
			sms4unit.seq_idx = seq_idx;
			tableSMS.get(id).add(sms4unit);
			parentTab.executeNetworkStuff(new String[]{"24", seq_idx, "" + id, text});
			updateResultsInUi();
		}else{
			int now = (int) (System.currentTimeMillis() / 1000);
			String seq_idx = "1." + now;
			seqIDSMSHash.put(seq_idx, id);
			ArrayList<SMS> smsArray = tableSMS.get(id);
			SMS sms4unit = new SMS(0, 0, now, text, id, (long) 0);
			sms4unit.seq_idx = seq_idx;
			smsArray.add(sms4unit);
			boolean modified = false;
			for (Msg msg : listLastMessages) {
				if (msg.from.sc_id == id) {
					msg.message = text;
					
					msg.received = Calendar.getInstance().getTime();
					modified = true;
				}
			}
			if (!modified) {
				Vehicle vehicle = null;
				for (Vehicle veh : getAllVehicle())
					if (veh.sc_id == id)
						vehicle = veh;
				listLastMessages.add(new Msg(vehicle, text, Calendar.getInstance().getTime(), seq_idx));
			}

			SM.Debug("time: " + now + "   |   " + Calendar.getInstance().getTime()); 
			// Demo sends can come from the recipient dialog, so this switches to the conversation
			// view.
			LASTMESSAGES = false;
			updateResultsInUi();
		}
	}
		
	/**
	 * Names are added in vehicle order, so row i of the recipient dialog is
	 * getAllVehicle().get(i). Caches are created only while tableSMS is empty, and later calls
	 * keep the existing ones.
	 */
	public void updateVehicles(ArrayList<Vehicle> vehicles){
		SM.Debug("## updateVehicles: "+vehicles.size());
		setAllVehicle(vehicles);
		allVehicleNames= new ArrayList<String>();
		for(Vehicle vehicle:getAllVehicle())
			allVehicleNames.add(vehicle.name);
		if(tableSMS.size() == 0){
			for(Vehicle vehicle:getAllVehicle()){
				ArrayList<SMS> smsArray = new ArrayList<SMS>();
				if(AppParams.DEMO)
					smsArray = getDemoConversation(vehicle.sc_id);
				tableSMS.put(vehicle.sc_id, smsArray);
			}
		}
	}
	
	/**
	 * Sample conversations for units 101, 102, 103 and 105, and an empty list for any other id.
	 */
	private ArrayList<SMS> getDemoConversation(long scId){
		ArrayList<SMS> aList = new ArrayList<SMS>();
		
		if(scId == 101)
			aList.add(new SMS(1,2,1324016412, "Only one left", 101, (long)0));
		else if(scId == 102)
			aList.add(new SMS(1,2,1328060100, "i'm at the train station", (long)0, 102));
		else if(scId == 103){
			aList.add(new SMS(1,2,1121016637, "Where are you now?", 103, (long)0));
			aList.add(new SMS(2,2,1121016693, "Near Elementary School 81", (long)0, 103));
			aList.add(new SMS(3,2,1121016693, "We have a client on Belmont Ave", 103, (long)0));
			aList.add(new SMS(4,2,1121016724, "It's only 4 blocks away", 103, (long)0));
			aList.add(new SMS(5,2,1121016693, "Can you take him?", 103, (long)0));
			aList.add(new SMS(6,2,1121016818, "I'll be right there", (long)0, 103));
		}else if(scId == 105)
			aList.add(new SMS(1,2,1328061660, "Thanks", (long)0, 105));
		
		return aList;
	}
	
	/**
	 * In list mode the list is rebuilt from the reply. The adapter is only built here, and
	 * updateResultsInUi attaches it to the grid. In conversation mode the reply is merged into
	 * scId's cache. Both modes end with a redraw posted to the main thread.
	 */
	public void updateSMS(ArrayList<SMS> smsArray){
		SM.Debug("## updateSMS: "+smsArray.size()+"  [LASTMESSAGES:"+LASTMESSAGES+"]");
		if(LASTMESSAGES){
			listLastMessages = new ArrayList<Msg>(); // clean it to update with new messages
			for(SMS msg:smsArray){
				// The unit is the destination, or the source when the destination is 0.
				long id = msg.sc_id_dest;
				if(id == 0)
					id = msg.sc_id_sour;
				Vehicle vehicle = getVehicleById(id);
				// timeGMT holds seconds. The cast to long happens before the multiplication by
				// 1000, so large values don't overflow int.
				listLastMessages.add(0, new Msg(vehicle, msg.mess, new Date(((long)msg.timeGMT)*1000), msg.seq_idx));
			}
			mAdapter = new MessagesGridViewAdapter(activity, listLastMessages);
		}else{
			
			// for update conversation -> daca exista nu il mai adaug
			ArrayList<SMS> smsTempA = tableSMS.get(getScId());
			if(!smsArray.isEmpty()){
				for(SMS smsC:smsArray){
					// A message of another unit stays out of the open conversation.
					boolean contains = smsC.sc_id_dest != getScId() && smsC.sc_id_sour != getScId();
					if(smsTempA != null){
						// A message already cached (same source, destination, text and time) is
						// not added again.
						for(SMS cached:smsTempA){
							if(smsC.sc_id_dest == cached.sc_id_dest &&
									smsC.sc_id_sour == cached.sc_id_sour &&
									smsC.timeGMT == cached.timeGMT &&
									Objects.equals(smsC.mess, cached.mess))
								contains = true;
						}
						if(!contains)
							smsTempA.add(smsC);
					}
				}
				// The cache stays in time order: its last message is the newest (getLastSMS).
				if(smsTempA != null)
					smsTempA.sort(Comparator.comparingInt(sms -> sms.timeGMT));
			}
		}
		ACTION = 0;
		myHandler.post(this::updateResultsInUi);
	}
	
	/**
	 * Status "0" reports a failed send. Any other status marks the cached message with that
	 * seq_idx as acknowledged (status 2), drops its mapping, and updates the conversation adapter
	 * and the text field on the main thread.
	 */
	public void confirmSMS(String status, String seq_idx){
		SM.Debug("confirmSMS");
		if(status.equals("0")){
			SM.Debug("Error on sending SMS");
			myHandler.post(() -> showErrorDialog("Error on sending message."));
		}else {
			SM.Debug("ACK received for text message");
			// seq_idx is unknown for a second ACK after the entry was removed.
			Long scid = seqIDSMSHash.get(seq_idx);
			// Null when the seq_idx has no mapping, and then no cached message is changed.
			ArrayList<SMS> smsArray = scid != null ? tableSMS.get(scid) : null;
			if(smsArray != null){
				for(SMS sms:smsArray){
					if(sms.seq_idx.equals(seq_idx)) {
						SM.Debug("######### AM SCHIMBAT STATUSUL pt: "+sms.mess+"   |  "+scid+"   |  "+seq_idx+"   ||  "+sms.seq_idx);
						sms.status = 2;
					}
				}
			}
			seqIDSMSHash.remove(seq_idx);

			myHandler.post(() -> {
				convAdapter.setACK(seq_idx);
				convAdapter.changeView(seq_idx); //ca sa mai stearga din hashset
				convAdapter.notifyDataSetChanged();
			});
		
			// sterg textedit
			myHandler.post(() -> editTextMsg.setText(""));
		}
	}
	
	/**
	 * In list mode any new message refreshes the list. In conversation mode a fetch happens only
	 * for a message from the open unit, found by imei, starting at that message's time.
	 */
	public void newSMS(String imei, String Text, long timeRecvd){
		SM.Debug(" ## newSMS: " + imei +" | "+Text);

        if(!LASTMESSAGES) {
            // New messages for another unit, or one missing from the vehicle list, are ignored
            // while a conversation is open.
            if (getVehicleByImei(imei) != null && getVehicleByImei(imei).sc_id == getScId()) {
                getSMS4UnitWithTime(getScId(), timeRecvd);
            }
        }else {
            getLastSMS();
        }
	}
	
	/**
	 * Runs on the main thread through enableButtonRUN after the 500 ms wait that follows a send.
	 */
	private void updateEnableButtonsUI(){
		imageButtonSend.setEnabled(true);
		editTextMsg.setEnabled(true);
		editTextMsg.setText("");
	}
	
	/**
	 * Redraws for the current mode. The list view reattaches mAdapter. The conversation view
	 * rebuilds three parallel lists from scId's cache, where index i is a dispatcher message when
	 * the source is 0 and acknowledged when the status is 2. It then scrolls to the newest message
	 * and fills the header from the vehicle.
	 */
	private void updateResultsInUi(){

		if(getAllVehicle() == null) updateVehicles(parentTab.getAllVehicle());
		switch (ACTION) {
		case MSG_UPDATE:
			if(LASTMESSAGES){
				layoutHeader.setVisibility(View.VISIBLE);
				layoutHeaderConversation.setVisibility(View.GONE);
				layoutSend.setVisibility(View.GONE);
				gridView.setAdapter(mAdapter);
				gridView.invalidate();
            }else{

				SM.Debug(" ####   Modify adapter for SMS4unit");
				listSpecificConversation = new ArrayList<Msg>();
                dispatcherPositions= new ArrayList<Boolean>();
                ArrayList<Boolean> conversationACK= new ArrayList<Boolean>();
				Msg msg4unit=null;
                ArrayList<SMS> smsArray = tableSMS.get(getScId());
				if(smsArray != null) {
					for (SMS sms : smsArray) {
						long sc_id = sms.sc_id_dest;
						if (sc_id == 0)
							sc_id = sms.sc_id_sour;
						Vehicle vehicle = getVehicleById(sc_id);

                        dispatcherPositions.add((sms.sc_id_sour==0));
                        conversationACK.add((sms.status==2));
						msg4unit = new Msg(vehicle, sms.mess, new Date(((long) sms.timeGMT) * 1000), sms.seq_idx);
						listSpecificConversation.add(msg4unit);
					}
				}
				convAdapter = new ConversationGridViewAdapter(activity, listSpecificConversation,dispatcherPositions,conversationACK);
				gridView.setAdapter(convAdapter);
				if(!listSpecificConversation.isEmpty())
					gridView.setSelection(listSpecificConversation.size() - 1);
				textViewSelectedContact.setText(getVehicleByScId(getScId()).name);
				imageViewSelectedContact.setImageResource(getVehicleByScId(getScId()).getLargeIcon());
				editTextMsg.setText("");
				layoutSend.setVisibility(View.VISIBLE);
				layoutHeader.setVisibility(View.GONE);
				layoutHeaderConversation.setVisibility(View.VISIBLE);
            }
			gridView.invalidate();
			break;
		}			
	}
	
	/**
	 * Linear search that returns the first vehicle with this sc_id, or null.
	 */
	public Vehicle getVehicleById(long sc_id){
		for(Vehicle vehicle:getAllVehicle()){
			if(vehicle.sc_id == sc_id){
				return vehicle;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first vehicle whose imei equals the argument, ignoring case, or null.
	 */
	public Vehicle getVehicleByImei(String imei){
		for(Vehicle vehicle:getAllVehicle()){
			if(vehicle.imei.equalsIgnoreCase(imei))
				return vehicle;
		}
		return null;
	}
	
	public Vehicle getVehicleByScId(long id){
		for(Vehicle vehicle:getAllVehicle()){
			if(vehicle.sc_id == id)
				return vehicle;
		}
		return null;
	}

	/**
	 * The dialog rows come from allVehicleNames and the click index i is looked up in
	 * getAllVehicle(), which lines up because updateVehicles builds both in the same order. The
	 * selection then opens a conversation the same way a grid tap does.
	 */
	public void showDialog(){
		
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,R.layout.template_simple_list_item,  allVehicleNames);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(getString(R.string.selectVehicle));
		dialog.setAdapter(adapter, (dialog1, i) -> {
			Vehicle vehicle = getAllVehicle().get(i);
			setScId(vehicle.sc_id);
			SM.Debug("Selected scId: " + getScId());

			LASTMESSAGES = false;
			getSMS4unit(getScId());
			setUnitType((int)vehicle.driver_id);
			SM.Debug("AM SELECTAT: "+getScId()+" | "+vehicle.name+" | "+getUnitType()+"\n\t "+vehicle);
            if(AppParams.DEMO){
            	updateResultsInUi();
            }
        });
		dialog.create().show();
    }

	/**
	 * The title is the sending-error string for every message, including the scanner failure in
	 * onCreate.
	 */
	public void showErrorDialog(String errorMessage){
        Dialog dialog = new Dialog(context);
        dialog.setTitle(getString(R.string.sendingError));
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        TextView text = (TextView) dialog.findViewById(R.id.text);
        ImageView image = (ImageView) dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.error);
        text.setText(errorMessage);
		dialog.show();
	}

	public ArrayList<Vehicle> getAllVehicle() {
		return allVehicle;
	}

	public void setAllVehicle(ArrayList<Vehicle> allVehicle) {
		this.allVehicle = allVehicle;
	}

	public long getScId() {
		return scId;
	}

	public void setScId(long scId) {
		this.scId = scId;
	}

	public int getUnitType() {
		return unitType;
	}

	public void setUnitType(int unitType) {
		this.unitType = unitType;
	}
}
