/*
 * Connects a Bluetooth headset to the app: it binds the headset profile proxy, watches ACL and
 * adapter-state broadcasts, routes audio over SCO, and opens an RFCOMM socket whose 6-byte packets
 * become push-to-talk press and release events. A connection, seen by the profile callback or by
 * an ACL broadcast, shows a toast and starts SCO 2 s later. It also launches connectTask, which
 * retries the socket every 3 s, and 2.5 s later starts a reader thread unless one exists; that
 * thread polls socketIsConnected. Disconnects and adapter-off run untetherSound, which closes the
 * socket and stops SCO. Registered IBlueListener objects get dataRecv and bluetoothTethered
 * callbacks, AppParams.BluCommState tracks the state as 0, 1 or 2, and Stop tears everything down.
 */
package com.quabevel.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothTether
{
   private Context mContext;
   private Activity activity;
   
   private AudioManager audioManager;   
   private BluetoothAdapter bluetoothAdapter;
   /**
    * Profile id and proxy saved by mProfileListener; connectTask hands them to blueCommFunction,
    * which only proceeds for the headset profile, and UnregisterReceiver closes the proxy.
    */
   private int bluetoothProfile;
   private BluetoothProfile bluetoothProxy;
   private BluetoothHeadset bluetoothHeadset = null;
   /**
    * Device currently treated as tethered: set to the last headset device in onServiceConnected or
    * to the device of any ACL broadcast, cleared by Disconect; the socket retry task stops once it
    * is null.
    */
   private BluetoothDevice bluetoothDevice = null;

  /****************************************
   * BL - Data ARRIVED                    *
   ****************************************/
      
  private List<IBlueListener> _listeners = new ArrayList<IBlueListener>(); 
  /**
   * Service UUID passed to createRfcommSocketToServiceRecord for the push-to-talk channel.
   */
  private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /**
   * volatile because the reader loop compares it with its own thread on every pass; Stop nulls it
   * to end the loop, and the start tasks test it for null so a second reader is not started.
   */
  private volatile Thread bluCommThread = null;
  private BluetoothSocket bluetoothSocket = null;
  private InputStream inputStream = null;   
  /**
   * Set by the socket retry task and cleared by disconnect or a read error; the read loop polls it
   * to decide whether to read or sleep.
   */
  private Boolean socketIsConnected = false;
  
  /**************************************************************************************
   * B L U E T O O T H   P R E S S _ T O _ T A L K  
   **************************************************************************************   */
     
            
  public BluetoothTether(Context context, Activity _activity)
  {      
     mContext = context;
     activity = _activity;
     
     audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
     bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
     // The proxy arrives later in mProfileListener.onServiceConnected; until then bluetoothProfile
     // keeps its default 0, which is not HEADSET, so blueCommFunction does nothing.
     bluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
     // One receiver handles ACL connected, disconnect-requested and disconnected broadcasts plus
     // adapter state changes; onReceive tells them apart by action string.
     IntentFilter aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
     IntentFilter aclDisconnectRequestedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
     IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
     
     activity. registerReceiver(mReceiver, aclConnectedFilter);
     activity.registerReceiver(mReceiver, aclDisconnectRequestedFilter);
     activity.registerReceiver(mReceiver, aclDisconnectedFilter);
     
     // Register for broadcasts when the adapter state changes
     IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
     activity.registerReceiver(mReceiver, filter);
  }
    
  private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() 
  {
    public void onServiceConnected(int profile, BluetoothProfile proxy) 
    {
       SM.Debug("###BluetoothProfile###", "###Connected###");

       bluetoothProfile=profile;
       bluetoothProxy=proxy;
       if (profile == BluetoothProfile.HEADSET) 
       {
    	  try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	  
    	  
         bluetoothHeadset = (BluetoothHeadset) proxy;
         List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();

         SM.Debug("###BluetoothProfile###", "Headset Connected devices nr:  " + devices.size());
         // With several connected headsets only the last one is kept; with none, bluetoothDevice
         // keeps whatever value it already had.
         for (BluetoothDevice device : devices)
         {
            bluetoothDevice = device;
         }
         
         if (bluetoothDevice != null && AppParams.TETHERSOUND) 
         {   
            SM.Debug("###BluetoothProfile###", "Device : " + bluetoothDevice.getName() + " [" + bluetoothDevice.getAddress() + "]");        
            
            // The Handler binds to the looper of the thread running this callback, so the toast,
            // SCO start and socket task run when that looper handles the post.
            Handler handler = new Handler();
            handler.post(new Runnable() 
            {
               public void run() 
               {
                  Toast.makeText(mContext,
                                 String.format(mContext.getString(R.string.bthDeviceConnected), bluetoothDevice.getName()),
                                 Toast.LENGTH_SHORT).show();    
                  // TetherSound only schedules the SCO start; the audio switch happens 2 s later
                  // on its own timer.
                  TetherSound(bluetoothDevice, true);
                  SM.Debug("### blueComm ###", "BLUEcOMMFunction");
                  new connectTask().execute();
                  _fireBluetoothTethered(true);
                  // The reader thread, unless one already runs, starts 2.5 s later, giving the
                  // socket task time to connect; until then the loop only sleeps.
                  final Timer t = new Timer();
                  TimerTask task = new TimerTask() 
                  {
                     @Override public void run() 
                     {  
                        if (bluCommThread == null) 
                        {
                           bluCommThread = new Thread( bluCommRunnable );
                           bluCommThread.start();
                        }
                        // cancel plus purge ends this one-shot Timer's background thread, so each
                        // connection does not leave an idle timer thread behind.
                        t.cancel();
                        t.purge();
                     }
                  };
                  t.schedule(task, 2500);  
               }
            });
         }
       }
    }
    
    public void onServiceDisconnected(int profile) 
    {
    	// Do nothing
    }
    
   };
   
   /********************************************************************************************************************************************
    *  public class connectTask - EXTRA CHANNEL FOR BLUETOOTH COMMUNICATION
    ********************************************************************************************************************************************/   
      
   public class connectTask extends AsyncTask<String,Void,Void>
   {
      /**
       * Runs blueCommFunction on the AsyncTask worker thread; the String parameter is unused, as
       * execute() is always called with no arguments.
       */
      @Override
      protected Void doInBackground(String... message) 
      {
         SM.Debug("### blueComm ###", "recreate bluComm socket");
         blueCommFunction(bluetoothProfile, bluetoothProxy);
         return null;
      }
   }
      
   /********************************************************************************************************************************************/
   private Runnable bluCommRunnable = new Runnable()  
   { 
     public void run()
     {
           SM.Debug("####HERE####", "after Profile");
          // Only reads that return exactly 6 bytes are decoded; longer reads up to 20 bytes or
          // shorter ones are dropped.
          byte[] buffer = new byte[20];
          while (bluCommThread == Thread.currentThread()) 
          { 
          	try 
          	{ 
          		// The loop runs until Stop; while no socket is up it wakes once a second to check
          		// again.
          		if(!socketIsConnected)   
          			Thread.sleep(1000);
          		else
          		try 
          		{ 
          			
          			// A read error marks the socket down, so the loop sleeps until a new socket
          			// connects.
          			int nRead = inputStream.read(buffer);   
          			// Example: a 6-byte read with buffer[5] equal to 80 sets BluCommState to 2 and
          			// fires PTTclicked 1; with 82 it sets 1 and fires PTTclicked 0; any other
          			// value is ignored.
          			if(nRead==6)     
          			{   
          				if(buffer[5] == 80) 
          				{
          					SM.Debug("##BTpttPress##","PTTON");
          					AppParams.BluCommState = 2;
          					_fireDataArrived(1, -1);
          				}
          				if(buffer[5] == 82) 
          				{
          					SM.Debug("##BTpttPress##","PTTOFF");
          					AppParams.BluCommState = 1;
          					_fireDataArrived(0, -1);
          				}          				    
          					
          			}
          		}
          		catch (IOException e) {
          			socketIsConnected = false;
          	}
		} 
          	
          	catch (InterruptedException e) 
            { 
          	// An interrupt from Stop lands here; the while test then sees bluCommThread changed
          	// and the loop ends, otherwise it simply continues.
          	Log.d("bigutag","Error on"); }
          } 
     } 
    }; 
     

   /**************************************************************************************
    * BroadCast Receiver
    **************************************************************************************/
   public final BroadcastReceiver mReceiver = new BroadcastReceiver()
   {
      public void onReceive(Context context, Intent intent)
      {
         final String action = intent.getAction();
        
         // Null for adapter-state broadcasts, which carry no device, so only the state branch is
         // taken for them.
         BluetoothDevice _bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
         if (_bluetoothDevice != null) 
            Log.d("BlueTooth State Changed","DEVICE "+_bluetoothDevice.getName()+" ["+_bluetoothDevice.getAddress()+"] is now : "+action);
         
         // With TETHERSOUND off the receiver only logs and changes nothing.
         if (AppParams.TETHERSOUND) 
         {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            {
               // -1 is returned when the extra is missing, and it never equals STATE_OFF.
               final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
               // it does not know what device actually disconnected since this is a bluetooth switch  
               if ( state == BluetoothAdapter.STATE_OFF )
               {
                  // untether the last known device, not the one from the intent
                  untetherSound(bluetoothDevice);
               }
               
              
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
               Toast.makeText(mContext,
                         mContext.getString(R.string.bthDeviceFound) + ":" + bluetoothDevice.getName(),
                         Toast.LENGTH_SHORT).show();
            }
            else
            if (!BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
            {                              
               if (_bluetoothDevice.getAddress() != null)
               {
                  // The broadcast's device replaces the remembered one on connects and disconnects
                  // alike.
                  bluetoothDevice = _bluetoothDevice;
                  
      	    	 	  // The ACL_DISCONNECT_REQUESTED and ACL_DISCONNECTED action strings both
      	    	 	  // contain "_DISCONNECT", so either one untethers, while ACL_CONNECTED does
      	    	 	  // not and so tethers.
      	    	 	  if (action.contains("_DISCONNECT"))
      	    	 	  {
      	    	 		 untetherSound(_bluetoothDevice);
      	    	 	  } 
                  else 
                  {
                  Handler handler = new Handler();
                  handler.post(new Runnable() 
                  {
                     public void run() 
                     {
                        if (bluetoothDevice != null) 
                        {
                           Toast.makeText(mContext,
                                          String.format(mContext.getString(R.string.bthDeviceConnected), bluetoothDevice.getName()),
                                          Toast.LENGTH_SHORT).show();    
                           TetherSound(bluetoothDevice, true);
                           
                           // Only a device whose address contains AppParams.BluCom gets the
                           // listener notification, the RFCOMM socket and the reader thread; any
                           // other device gets just the toast and SCO audio.
                           if (bluetoothDevice.getAddress().contains(AppParams.BluCom)) 
   	               		{
   	               			 AppParams.BluCommState = 1;
                            _fireBluetoothTethered(true);
                            new connectTask().execute();// tether bluetooth dev.                                                                               
                            // initialize thread if not allready
                            if (bluCommThread == null) 
                            {
                            	
                          	  final Timer t = new Timer();
                              TimerTask task = new TimerTask()  
                              {
                                 @Override
                                 public void run() 
                                 {
                                       SM.Exception("bluComm", "creating blu comm thread");
                                       bluCommThread = new Thread(bluCommRunnable);
                                       bluCommThread.start();
                                       t.cancel();
                                       t.purge();
                                 }
                              };
                              t.schedule(task, 2500); 
                           }   
   	                     }
                        
                        }
                     }
                  });
                  }
               }
            }
         }
      }
   };   
   
   
   /**
    * Runs on the AsyncTask worker; it returns without effect unless the saved profile is HEADSET
    * and a device is known, and otherwise leaves a timer retrying the socket in the background.
    */
   private void blueCommFunction(int bluetoothProfile, BluetoothProfile bluetoothProxy)
   {
      SM.Debug("################");
      
      if (bluetoothProfile == BluetoothProfile.HEADSET)
      {
    	  try 
    	  {
  			Thread.sleep(50);
  		  } catch (InterruptedException e) 
  		  {
  			e.printStackTrace();
  		  }
       
        if (bluetoothDevice != null)
        {  
           SM.Debug("###HEADSET###", "Connected Device Address: " + bluetoothDevice.getAddress()); 
           final Timer t = new Timer();
           // retry the RFCOMM socket connection until it succeeds or the device is gone
           TimerTask task = new TimerTask() 
           {
              @Override public void run() 
              {   
                try 
                {    
                	if (bluetoothDevice!=null)
                	{
                        bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
                        // connect blocks until the link is up or throws IOException, which sends
                        // control to the catch below.
                        bluetoothSocket.connect();
                        inputStream = bluetoothSocket.getInputStream();
                        SM.Debug("##BTSocketConnected##","Connection socket ok");
                        // The flag is set after inputStream is assigned, so the reader loop starts
                        // reading the stream just opened.
                        socketIsConnected = true;

                        // Cancelling stops further retries once the socket is connected.
                        t.cancel();
                        t.purge();
                	}
                	else 
                	{
            	 		// A cleared device, for example after Disconect, ends the retries.
            	 		t.cancel();
            	 		t.purge(); 
                	}                
                } 
                catch (IOException e)                            
                {
                   // On failure the socket is closed and dropped, but the timer stays scheduled,
                   // so the next run creates a fresh socket.
                   socketIsConnected = false;
                   if (bluetoothSocket != null) 
                   {
                      try 
                      {
                         bluetoothSocket.close();
    	                 bluetoothSocket=null;
                      }
                      catch (IOException e2)
                      {
                    	  SM.Exception("###BTSocketError2###", e.toString()); 
                      }
                   }
                }  
                
                try 
                {
                   Thread.sleep(1000);
                   SM.Debug("BTSocketCreated", "bluetooth socket creation ended with result: "+socketIsConnected.toString());
                }
                catch (InterruptedException e1)
                {
                      SM.Exception("###BTSocketInterruptedException###", e1.toString());
                }  
              
              }
           };
           // First attempt after 500 ms, then every 3 s; for example, a device that accepts on the
           // third attempt is tried at 0.5, 3.5 and 6.5 s, with each run also sleeping 1 s after
           // its try.
           t.scheduleAtFixedRate(task, 500, 3000);   
           
        }
      }
   }
      
   /**
    * Posts the teardown to the calling thread's looper: toast, tethered(false) to listeners,
    * BluCommState 0 for the BluCom device, then Disconect and SCO stop; Disconect clears
    * bluetoothDevice, which also ends any socket retry timer on its next run.
    */
   private void untetherSound(final BluetoothDevice _bluetoothDevice)
   {
      Handler handler = new Handler();
      handler.post(new Runnable() 
               {
                  public void run() 
                  {    
         	            if (_bluetoothDevice == null)
      	            {
      	         	      return;
      	            }
         	            
                     Toast.makeText(mContext,
                                    String.format(mContext.getString(R.string.bthDeviceDisconnected), _bluetoothDevice.getName()==null?"?":_bluetoothDevice.getName()),
                                    Toast.LENGTH_SHORT).show();
                     _fireBluetoothTethered(false);
                     if ((bluetoothDevice != null) && (bluetoothDevice.getAddress().contains(AppParams.BluCom)))
                     {
                     		AppParams.BluCommState = 0;
                     }
                     socketIsConnected = false;
                     Disconect();                 
                     TetherSound(_bluetoothDevice, false);      // Disabled -> ready for accepting new tethering
                  }
               });
   }
   
   
   /**************************************************************************************
    * Utils
    **************************************************************************************/   
   public void UnregisterReceiver() 
   {
	   // Any exception, such as from unregistering a receiver that is no longer registered, is
	   // swallowed, so a repeated call has no visible effect.
	   try {
          if (mReceiver != null && activity != null) 
          {
             SM.Debug("#### unregister Receiver ### ", "unregister receiver");
             activity.unregisterReceiver(mReceiver);
          }
          if(bluetoothProxy!=null)
        	 bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothProxy);
	   } catch(Exception exd) {}
   }
   
   
   
     
   /**
    * With startTethering true and TETHERSOUND on, SCO is switched on 2 s later by a one-shot
    * timer: SCO flag, in-communication mode, then startBluetoothSco. Every other case stops SCO,
    * restores normal mode and marks the socket down at once without using the device argument,
    * which is why Stop can pass null.
    */
   private void TetherSound(final BluetoothDevice _bluetoothDevice, Boolean startTethering)
   {
      if (startTethering && AppParams.TETHERSOUND) 
      {
         final Timer t = new Timer();
         TimerTask task = new TimerTask() 
         {
            @Override public void run() 
            {   
                  SM.Debug("### Start Tethering ###", "tethering "+_bluetoothDevice.getName()); 
                       audioManager.setBluetoothScoOn(true);
                       audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                       audioManager.startBluetoothSco();
                       t.cancel();
                       t.purge();
              
            }
         };
         t.schedule(task, 2000);

   
      }
      else
      {      
         {
            audioManager.stopBluetoothSco();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            socketIsConnected=false;
      
         }
      }
   
   }
      
   /**
    * Order: stop audio, unregister the receiver and close the profile proxy, close the socket,
    * then end the reader thread; nothing here registers the receiver again.
    */
   public void Stop() 
   {
      TetherSound(null, false);
      UnregisterReceiver();
      Disconect();
      // The reader loop ends once bluCommThread is no longer its thread; the interrupt wakes it.
      Thread reader = bluCommThread;
      bluCommThread = null;
      if (reader != null)
         reader.interrupt();
   }
   
   public void Disconect() 
   {
	   try 
	   {
	   // Closing the socket makes a read blocked in the reader thread throw, so the loop marks the
	   // socket down; clearing the device stops the retry timer.
	   if (bluetoothSocket != null) 
	   		bluetoothSocket.close();
	   bluetoothSocket=null;
   	   socketIsConnected=false;
   	   socketIsConnected=false;
   	   bluetoothDevice=null;
	   bluetoothSocket=null;
	   }
	   catch (Exception exd)
	   {
		   	// If close throws, the same state is still cleared so later calls start from a known
		   	// point.
		   	socketIsConnected=false;
	   	   	bluetoothDevice=null;
		   	bluetoothSocket=null;
		   	SM.Exception("##BTDisconnectError",exd.toString());
	   }
  } 
   
  /**************************************************************************************
   * Bluetooth Listeners
   **************************************************************************************/
  
  public synchronized void addBlueListener(final IBlueListener l)
  {
     // Synchronized on this instance like the fire methods, so adding never overlaps an iteration;
     // duplicates are kept and then receive each event twice.
     _listeners.add(l);
  }
  
  public synchronized void removeBlueListener( final IBlueListener l )
  {
     // Removes one occurrence; a listener that was never added is ignored.
     _listeners.remove(l);      
  }
  
  /**
   * Called from the reader thread, so listeners run on that thread and hold this lock while they
   * run, blocking add, remove and tethered notifications.
   */
  private synchronized void _fireDataArrived(int _PTTclicked, int _Connected)
  {
     // The reader always passes -1 for Connected.
     BlueEvent event = new BlueEvent(this, _PTTclicked, _Connected);
     Iterator listeners = _listeners.iterator();
     while(listeners.hasNext())
     {
        ((IBlueListener) listeners.next()).dataRecv( event );
     }
  }
  
 /**
  * Called from posted runnables, so listeners run on the looper thread the posting Handler was
  * bound to.
  */
 private synchronized void _fireBluetoothTethered(boolean recentStatus)
 {
    Iterator listeners = _listeners.iterator();
    while(listeners.hasNext())
    {
       ((IBlueListener) listeners.next()).bluetoothTethered(recentStatus);
    }
 }
  
}
