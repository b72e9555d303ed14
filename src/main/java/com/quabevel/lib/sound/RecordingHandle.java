/*
 * Plays audio streamed from the server on TCP port 50002 as 8000 Hz mono 16-bit PCM. It has no
 * thread of its own: data arrives through a listener on the TCPaudioClient thread. That data is
 * played only between StartSound and StopSound and is dropped at other times.
 */
package com.quabevel.lib.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.quabevel.lib.SM;

public class RecordingHandle  {

    public Boolean soundNeeded = false, isAlive = false;
    private int bufferSize;
    private TCPaudioClient tcp;
    private AudioTrack playDev = null;
    private int recport=50002;
    
    public RecordingHandle(String serverHostname )
    {
    	try {
		 	tcp = new TCPaudioClient(serverHostname,recport);
		   	int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
		   	playDev = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,AudioTrack.MODE_STREAM);

			tcp.addTCPListener(new ITCPaudioLis() {

			public void dataRecv(TCPaudioEvent e) {
			
			byte data[]=e.data();
			int b=e.len();
			SM.Debug("recv b:"+b+" data.length:"+data.length);
			if(data != null)PlaySound(data,b);
				}
			});
		} 
    	catch (Exception e) {
		        SM.Exception("recordings", e.toString());
		  }
    }
    
	private void PlaySound(byte[] buf, int b)
    {
    	// Data received while soundNeeded is false is discarded, not buffered.
    	if (soundNeeded)
    	{
    		if (  playDev.getState()== AudioRecord.STATE_INITIALIZED  )
    		{
    			playDev.write(buf,0,b);
				playDev.play();
			}
			else
			SM.Debug("Cannot play sound playDev NOT init corectly");

		}
    }
        
    public void StartSound()
    {
    	soundNeeded= true; 
    }
    
    
	public void StopSound()
	{
    	if (  playDev.getState()== AudioRecord.STATE_INITIALIZED  )
    	{
    		if( playDev.getPlayState()==AudioTrack.PLAYSTATE_PLAYING )
    			playDev.stop();
    	}
    	else
    	SM.Debug("Cannot STOP playDev");
		 // The flag is cleared after stopping, so chunks that arrive later are dropped.
		 soundNeeded= false; 
	}
	
	

	
	
}
