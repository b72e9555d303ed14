/*
 * Runs two-way voice audio over UDP or TCP as 8000 Hz mono 16-bit PCM. The constructor opens the
 * network client, the speaker track and the microphone recorder, then starts a thread that reads
 * microphone chunks and sends them while soundNeeded is true. Received data arrives through a
 * listener on the network client's own thread and is written to the track by PlaySound. Stop ends
 * the sender loop and releases the devices and the client.
 */
package com.quabevel.lib.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.quabevel.lib.SM;

import java.io.DataOutputStream;

public class AudioHandle implements Runnable {
    private final int SAMPLE_RATE = 8000;
    private UDPclient udp;
    private Thread t_micListner;
    /**
     * The micListener thread reads both flags: isAlive keeps its loop running, and soundNeeded,
     * set from outside, switches it between sending and idling.
     */
    public volatile Boolean soundNeeded = false, isAlive = false;
    private AudioRecord recDev = null;
    private AudioTrack playDev = null;
    private DataOutputStream outData = null;
    private int bufferSize;
    public int typeUDP;// 1 use udp 0 use tcp
    /**
     * TCP audio port; the UDP path uses the ports fixed inside UDPclient instead.
     */
    private int audioport=50001;
    private TCPaudioClient tcp;
    
    public AudioHandle(String serverHostname,int typeUDP)
    {
    	
    	this.typeUDP=typeUDP;
    	SM.Debug("---AudioHandle construcort---"+this.typeUDP);
    	//calls with servers
		if (this.typeUDP==1)
		{
		    try {

			   	udp = new UDPclient(serverHostname);

			   	// The record-side size is used for both playback and recording buffers.
			   	bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
			   	AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
			   	playDev = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,AudioTrack.MODE_STREAM);
			   	// The recorder gets twice the minimum buffer and starts recording at once, so the
			   	// microphone is live even while nothing is being sent.
			   	recDev= new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize*2);
			   	recDev.startRecording();

		     } catch (Exception e) {
		        SM.Exception("audioH = 1", e.toString());
		    }
		}
		
		else
		{
			 try {
				 	tcp = new TCPaudioClient(serverHostname,audioport);
				   	bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
				   	playDev = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,AudioTrack.MODE_STREAM);
				   	} catch (Exception e) {
				    SM.Exception("audioH = 0 record", e.toString());
				  }
			
			 try {
			        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
				        recDev= new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
				        // Recording starts only if the recorder reached STATE_INITIALIZED.
				        if (recDev.getState() == AudioRecord.STATE_INITIALIZED) recDev.startRecording();
			  } catch (Exception e) {
			        SM.Exception("audioH = 0", e.toString());
			  }
			
			 	    
		}
		// isAlive must be true before the thread starts, or run would exit at once.
		isAlive = true;
		t_micListner= new Thread(this,"micListener");
		t_micListner.start();
		if (this.typeUDP==1)
		{
			 udp.addUDPListener(new IUDPListener() {
				 
					public void dataRecv(UDPevent e) {
					
					byte data[]=e.data();
					int b=e.len();
					SM.Debug("recv b:"+b+" data.length:"+data.length);
					// Only the first b bytes of the received array are played.
					if(data != null)PlaySound(data,b);
				}
			});
		}
		else
		{
			tcp.addTCPListener(new ITCPaudioLis() {

				public void dataRecv(TCPaudioEvent e) {
				
				byte data[]=e.data();
				int b=e.len();
				if(data != null)PlaySound(data,b);
				else	SM.Debug("data ==null");
				}
			});
		}
		
		SM.Debug("=====AudioHandle construcort ===END====");
	}
	
	
	
    public void run()
	{
	    while( isAlive )
	    {
		    try {
		    	// While idle, each pass sleeps one millisecond instead of reading, so nothing is
		    	// read from the microphone or sent.
		    	if(soundNeeded)
		    	{
		    		if (typeUDP==1)
		    		{
		    			byte[] data = new byte[512];
		    			// UDP sends 512-byte chunks, which is 256 samples or 32 ms at 8000 Hz; the
		    			// TCP branch uses 2048 bytes, which is 128 ms.
		    			int b=recDev.read(data,0,512);
		    			udp.Send(data,b);
		    			SM.Debug("UDP sending b:"+b);
		    		}
		    		else{
		    			byte[] data = new byte[2048];
		    			int b=recDev.read(data,0,2048);
		    			tcp.Send(data,b);
		    			SM.Debug("TCP sending b:"+b);
		    		}
		    		
		    	}
		    	else Thread.sleep(1);
		    } catch(Exception e) {
		    // Exceptions are logged, and the loop keeps going while isAlive is true.
		    SM.Debug("break:"+e.toString());
		    }
	    }
	}
    


	public void PlaySound(byte[] buf, int b)
    {
    	if (  playDev != null && playDev.getState()== AudioRecord.STATE_INITIALIZED  )
    	{
    		playDev.write(buf, 0, b);
    		// play is called after each write so output starts with the first chunk.
    		playDev.play();
    	}
    	else
    	SM.Debug("Cannot play sound playDev NOT init corectly");
    }
        
	public void StopSound()
	{
    	if (  playDev != null && playDev.getState()== AudioRecord.STATE_INITIALIZED  )
    	{
    		if( playDev.getPlayState()==AudioTrack.PLAYSTATE_PLAYING )
    			playDev.stop();
    	}
    	else
    	SM.Debug("Cannot STOP playDev");
	}
	
	/**
	 * Ends the sender thread and releases the recorder, the track and the network client.
	 */
	public void Stop()
	{
		// Clearing isAlive first lets the sender loop stop after its current pass.
		isAlive = false;
		if (recDev != null) recDev.release();
		if (playDev != null) playDev.release();
		if (udp != null) udp.Stop();
		if (tcp != null) tcp.Stop();
	}
	
	

	
	
}
