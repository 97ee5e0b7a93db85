/*
 * Plays an alarm sound and finishes at once. Only an intent whose action is Const.kALARM_ACTION
 * plays anything; a VIEW intent or any other action just finishes. The data string is tried first
 * as a raw resource name in Const.kPackageName, then as a file path. When a player is obtained, it
 * starts, and kKEY_AlarmPlayed is set true in the kAlarmSettingsFile preferences. The player is
 * not tied to the activity, so playback can go on after finish.
 */
package com.elralin.funtimer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class SoundAlarm extends Activity {

	private static final boolean FUNCDEBUG=false;	
    private Uri mUri;
    private String gSoundFile;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
       
       // Get the intent that started this activity. 
       Intent intent = getIntent();
       String action = intent.getAction();
       if (Intent.ACTION_VIEW.equals(action)) {
       }
       else { 
      	   if (Const.kALARM_ACTION.equals(action)) {
	           // The URI holds the sound to play.
	           mUri = intent.getData();
	           gSoundFile=mUri.toString();
           		soundAlarm();
       }}
       finish();
    }

    public void soundAlarm() {
		MediaPlayer player=null;
		FileInputStream inPutStream=null;
		// getIdentifier returns 0 when no raw resource has that name, which sends a file path to
		// the file branch.
		int resid = getResources().getIdentifier(gSoundFile, "raw", Const.kPackageName);
		if (resid>0) {
			player=MediaPlayer.create(getApplicationContext(), resid);
		}
		else {
      		try {
      			File file = new File(gSoundFile);
      			// A missing file leaves the player null, so nothing plays and the played flag is
      			// not set.
      			if (file.exists()) {
      				player =new MediaPlayer();

      				long length = file.length();  
      				inPutStream = new FileInputStream(gSoundFile);
      				FileDescriptor fd = inPutStream.getFD();
      				// The full file is played, from offset 0 to its length. The stream is closed
      				// only after prepare has read from the descriptor, or failed to.
      				player.setDataSource(fd, 0, length);
      				player.prepare();
      			}
      		} catch (IllegalArgumentException e) {
         			// On any failure the half-built player is released and cleared, so the code
         			// after the try block skips playback.
         			if (player!=null) {
              			player.release();
         			}
         			player=null;
      		} catch (IllegalStateException e) {
         			if (player!=null) {
              			player.release();
         			}
         			player=null;
      		} catch (IOException e) {
         			if (player!=null) {
              			player.release();
         			}
         			player=null;
      		} finally {
      			TimerFileHandler.close(inPutStream);
      		}
		}
		if (player!=null) {
			// seekTo(0) makes the sound start from its beginning.
			if (!player.isPlaying()) {
				player.seekTo(0);
				player.start();
			}
			// The player is released once the sound has played through.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
	  		// Reached only when a player was obtained, so the flag marks an alarm that actually
	  		// began playing.
	  		SharedPreferences settings=getSharedPreferences(Const.kAlarmSettingsFile, MODE_PRIVATE);
	  		SharedPreferences.Editor editor=settings.edit();
	  		editor.putBoolean(Const.kKEY_AlarmPlayed, true);
	  		editor.commit();        	
		}
    }
}
