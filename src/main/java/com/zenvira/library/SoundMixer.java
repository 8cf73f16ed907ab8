/*
 * Plays sounds keyed by their filename string, one `SoundPlayer` per key in `soundPlayers`, each
 * wrapping a MediaPlayer and measuring playback time itself with wall-clock milliseconds.
 * `setupSound` creates the player and picks its source: a bare name is an asset under `sounds/`, a
 * name containing `http:` or `https:` is streamed and prepared asynchronously, and anything else
 * is opened as a local file. `playSound` sets up on demand, then toggles start or pause on the UI
 * thread. The completion listener only marks the player complete; `checkup`, called from
 * `getSoundStatus`, `setSoundPos` and `playSound`, releases the MediaPlayer once the measured time
 * reaches the duration. The code sets status to 1 when starting, 2 when paused, 3 on error, 4
 * while an async prepare runs, and 0 otherwise.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

public class SoundMixer {

    private Activity mContext;
    public String soundDir;

	/**
	 * Static, so shared by every mixer. An empty AGENT means streams are opened without custom
	 * headers, and REFERER is ignored in that case.
	 */
	private static String AGENT = "";
	private static String REFERER = "";
	private static String TAG = "SoundMixer";
	
	/**
	 * Matched by a case-sensitive `endsWith` in `getSounds`, so `a.MP3` is not listed.
	 */
	private static String SUPPORTED_FORMATS[] = { ".mp3", ".wav",
		".3gp", ".flac", ".ogg", ".mp4", ".m4a", ".aac" };
	
	public SoundMixer(Activity context)
	{
		mContext = context;
        // Set the soundDir to the external storage + SoundEffects sub folder
        soundDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separatorChar+"SoundEffects"+ File.separatorChar;
	}
	
	/**
	 * `startTime` is non-zero only while a segment is running, and `totalTime` accumulates
	 * finished segments. For example, start at 1000 and pause at 3500 gives `totalTime` 2500;
	 * starting again at 5000 and reading at 6000 gives an elapsed time of 3500.
	 */
	private class SoundPlayer {
		String filename;
		int status = 0;
		MediaPlayer mp = null;
		long duration = 0;
		long startTime = 0;
		long totalTime = 0;
		boolean complete = false;
		boolean preparing = false;
		
		synchronized void reset() {
			startTime = 0;
			totalTime = 0;
		}
		
		synchronized void start() {
			// Ignored while a segment is already running, so a repeated start does not discard
			// time already counted.
			if(startTime>0) return;
			startTime = System.currentTimeMillis();
		}
		
		synchronized long elapsed() {
			if(startTime==0) return totalTime;
			return totalTime + (System.currentTimeMillis()-startTime); 
		}
		
		synchronized void pause() {
			if(startTime==0) return;
			totalTime += (System.currentTimeMillis()-startTime);
			startTime = 0;
		}
		
		synchronized void checkup()
		{
			// Cleans up only after the completion listener fired and the measured time has caught
			// up with the duration. Dropping `mp` makes the next `playSound` run `setupSound`
			// again on the same entry.
			if(!complete ||	mp==null || elapsed()<duration) return;
			Log.d(TAG, "SoundPlayer::cleanup "+filename);
			mp.release();
			mp = null;
			status = 0;
			reset();
			complete = false;
			preparing = false;
		}
	}
	
	private Map<String,SoundPlayer> soundPlayers = new HashMap<String,SoundPlayer>();

	/**
	 * Get the status of a sound file
	 */
	synchronized public int getSoundStatus(String filename)
	{														
		SoundPlayer player = soundPlayers.get(filename);
		if(player==null) return 0;
		player.checkup();
		return player.status;
	}

	/**
	 * Get the length of a sound
	 */
	synchronized public float getSoundDuration(String filename)
	{														
		SoundPlayer player = soundPlayers.get(filename);
		if(player==null) return 0;
		// Duration is zero for a stream until its async prepare finishes; for example, 2500 ms is
		// returned as 2.5.
		return player.duration / 1000.0f; // we store in milliseconds	- return seconds
	}

	/**
	 * Get the position of a sound
	 */
	synchronized public float getSoundPos(String filename)
	{														
		SoundPlayer player = soundPlayers.get(filename);
		if(player==null || player.mp==null) return 0;
		// The wall-clock measurement can run past the real end, so the result is clamped to the
		// range from 0 to the duration.
		float ms = player.elapsed();
		if(ms<0) ms = 0;
		if(ms>player.duration) ms = player.duration;
		return ms / 1000.0f; // we store in milliseconds	- return seconds
	}

	/**
	 * Set the position of a sound
	 * 
	 * @param seconds position in seconds
	 */
	synchronized public void setSoundPos(String filename, float seconds)
	{
		SoundPlayer player = soundPlayers.get(filename);
		if(player==null) return;
		player.checkup();
		if(player.mp==null) return;
		// Clears any running segment, then seeds `totalTime` with the target so elapsed time
		// continues from there. For example, 1.25 seconds becomes 1250 ms. Timing resumes only if
		// the MediaPlayer is currently playing.
		player.reset();
		int msec = (int)(seconds*1000);
		player.totalTime = msec;
		player.mp.seekTo(msec);
		if(player.mp.isPlaying()) player.start();
	}
	
	/**
	 * Stop the sound
	 */
	synchronized public void stopSound(String filename)
	{
		SoundPlayer player = soundPlayers.get(filename);
		if(player==null) return;
		if(player.mp==null) return;
		try {
			Log.d(TAG, "Java::stopSound "+player.filename);
			player.mp.stop();
			player.mp.release();
			player.mp = null;
		} catch (Exception ex)
		{
			Log.e(TAG, "SoundMixer::stopSound, failed to stop sound.");
		}
		// The entry is removed even if stop or release threw. Afterwards `getSoundStatus` returns
		// 0, and `playSound` builds a fresh player.
		soundPlayers.remove(filename);
	}

	/**
	 * Stop all playing sounds
	 */
	synchronized public void stopSounds()
	{
		Log.d(TAG, "Java::stopSounds");
		
		// Exceptions are ignored per player, so one failing MediaPlayer does not stop the rest
		// from being released before the map is cleared.
		for(Map.Entry<String,SoundPlayer> entry : soundPlayers.entrySet()) { 
			SoundPlayer player = entry.getValue();
			if(player.mp==null) continue;
			try {
				Log.d(TAG, "Java::stopSound "+player.filename);
				player.mp.stop();
				player.mp.release();
			} catch (Exception ex) {
			}
			player.mp = null;
		}
		soundPlayers.clear();
	}
	
	/**
	 * Check if we have any sounds currently playing
	 */
	synchronized public boolean areSoundsPlaying()
	{
		Log.d(TAG, "Java::areSoundsPlaying");
		
		for(Map.Entry<String,SoundPlayer> entry : soundPlayers.entrySet()) { 
			SoundPlayer player = entry.getValue();
			if(player.mp!=null && player.mp.isPlaying()) return true;
		}
		return false;
	}

	/**
	 * Get the sounds that exist on the external storage
	 */
    synchronized public String getSounds() {
    	
    	// Make sure the directory exists.
    	new File(soundDir).mkdirs();
    	
    	Log.d(TAG, "Java::getSounds external directory: "+soundDir);
    	
    	File f = new File( soundDir );
    	// An empty string is also what the caller gets when no supported files exist.
    	if( !f.isDirectory() ) {
    		return "";
    	}

		// Create a filter to find supported file formats
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept( File dir, String name ) {
				for(int i=0;i<SUPPORTED_FORMATS.length;i++)
				{
					if ( name.endsWith(SUPPORTED_FORMATS[i]) ) return true;
				}
				return false;
			}
		};

		// `list` can return null when the directory cannot be read, which yields an empty string.
		// Results are joined with commas as full paths (`soundDir` followed by the name), and
		// since these contain `/`, `setupSound` treats them as local files.
		String files[] = f.list( filter );
		StringBuilder sbFiles = new StringBuilder();
		if( files != null ) {
			for( int i = 0; i < files.length; i++ ) {
				Log.d(TAG, "Java::getSounds found: "+files[i]);
				if( sbFiles.length() > 0 ) sbFiles.append( "," );
				sbFiles.append( soundDir );
				sbFiles.append( files[i] );
			}
		}
		return sbFiles.toString();
    }
	   	
    /**
     * Setup a sound and prepare it for playing
     */
    synchronized public void setupSound(String filename)
    {
		// try and create a sound player
		SoundPlayer player = soundPlayers.get(filename);
		// The entry is registered before the MediaPlayer is created, so a failed setup still
		// leaves status 3 visible under this filename.
		if (player == null) {
			Log.d(TAG, "Java::setupSound "+filename+" with new sound player");			
			player = new SoundPlayer();
			player.filename = filename;
			soundPlayers.put(filename, player);
		}
				
		if(player.mp!=null) return; // already setup

		Log.d(TAG, "Java::setupSound "+filename+" with new media player");			
				
		try {
			player.mp = new MediaPlayer();
	        boolean async = false;
	    	// The `/` test comes first, so a URL, which always contains `/`, falls through to the
	    	// stream check. A bare name is read from the `sounds/` asset folder.
	    	if(!filename.contains("/")) {
	            // Sound file is an asset
	            AssetManager assets = mContext.getAssets();
	            String assetPath = "sounds/"+filename;
	            AssetFileDescriptor descriptor = assets.openFd(assetPath);
	            player.mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
	            descriptor.close();
	    	} else if(filename.contains("http:") || filename.contains("https:")) {
	    		// HTTP Sound Stream
	    	    async = true;
	    		if(AGENT.length()==0) {
	    			Log.d(TAG, "Java::setupSound setDataSource with no custom user agent");
	                player.mp.setDataSource(filename);
	    		}
	    		else {
	    			Log.d(TAG, "Java::setupSound setDataSource with agent: "+AGENT);
	    	        Map<String,String> headers = new HashMap<String,String>();
	    	        headers.put( "User-Agent", AGENT);
	    	        // The agent string is sent both as User-Agent and as `X-App`.
	    	        headers.put( "X-App", AGENT);
	    	        if(REFERER.length()>0) {
		    	        headers.put( "Referer", REFERER);    	        	
	    	        }
	                player.mp.setDataSource(mContext, Uri.parse(filename), headers); 	                	
	    		} 	    	
	    	} else {
	    		// File Stream
	            try (FileInputStream fis = new FileInputStream(filename)) {
	                player.mp.setDataSource(fis.getFD());
	            }
	    	}
	    	
            player.mp.setLooping(false); // no looping

            if(async) {
            	// Looks the player up again by filename, so if `stopSound` removed it during
            	// preparation nothing is updated. Setting status back to 0 is how a caller polling
            	// `getSoundStatus` sees the end of the prepare.
            	player.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {					
					public void onPrepared(MediaPlayer mp) {
						Log.d(TAG, "Java::setupSound async finished prepare");
						final SoundPlayer player = soundPlayers.get(filename);
						if(player!=null) {
					        player.duration = player.mp.getDuration();
					        player.status = 0;
					        player.preparing = false;
						}
					}
				});
            	Log.d(TAG, "Java::setupSound Network playback preparing audio async");
            	// Set before `prepareAsync` so a `playSound` arriving in between returns early
            	// instead of starting an unprepared player.
            	player.preparing = true;
            	player.status = 4;
                player.mp.prepareAsync();
            }
            else {
            	Log.d(TAG, "Java::setupSound Local playback preparing audio now");
                player.mp.prepare(); // prepare before playing
	        	player.duration = player.mp.getDuration();
            }
	        // Clears timing so a freshly set-up sound starts counting from zero.
	        player.reset();
		} catch (Exception ex) {
			Log.e(TAG, "Java::Exception during setup of sound "+ex.getMessage());
			// Releases any partly built MediaPlayer and leaves the entry in place with status 3,
			// so `playSound` will retry setup on its next call.
			if(player.mp!=null) player.mp.release();
			player.mp = null;
			player.status = 3; // error
		}    	    	    
    }
	        
	/**
	 * Start or pause playback of a sound
	 */
	synchronized public void playSound(String filename)
	{
		Log.d(TAG, "Java::playSound "+filename);			
		
		// try and create a sound player
		SoundPlayer player = soundPlayers.get(filename);

		// see if there is something playing on it we can reuse
		if (player != null) player.checkup();

		// Reinsure that the player is setup and ready, but only if we dont just have the player
		if(player==null || player.mp==null) {
			// Setup runs only when there is no entry or its MediaPlayer was released; the map is
			// read again because `setupSound` may have created the entry.
			setupSound(filename);
			player = soundPlayers.get(filename);
		}
		
	    // We need something to play
	    if(player==null || player.mp==null) {
			Log.e(TAG, "Java::playSound failed to setup sound player");						
			return;
	    }

	    // While a stream prepares this call does nothing; the caller has to wait for status to
	    // leave 4 and call again.
	    if (player.preparing) {
			Log.w(TAG, "Java::playSound waiting for async prepare to complete");
			return;
	    }
	    
		// Marked playing before the UI-thread work runs, so a status read right after this call
		// can precede the actual start.
		if(player.status==0) player.status = 1;
		
        // The toggle runs later on the UI thread, so the player is fetched from the map again
        // there rather than captured.
        mContext.runOnUiThread(new Runnable() {
            public void run() {
 
		        final SoundPlayer player = soundPlayers.get(filename);
		        try {    
		        	
			        // The listener only sets `complete`; releasing the MediaPlayer is left to
			        // `checkup` on a later query.
			        player.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						public void onCompletion(MediaPlayer mp) {
							Log.d(TAG, "Java::playSound finished: "+filename);
				            final SoundPlayer player = soundPlayers.get(filename);
				            if(player!=null) {
				            	player.complete = true;
				            }
						}
					});
					
			    	// The same call toggles: a playing sound is paused and its segment added to
			    	// `totalTime`, while a paused or ready one is started.
			    	if(player.mp.isPlaying()) {
						Log.d(TAG, "Java::playSound pause sound: "+filename);
				    	player.mp.pause();
				    	player.status = 2;
						player.pause();
			    	}
			    	else {
						Log.d(TAG, "Java::playSound start sound: "+filename);
			    		player.mp.start();
				    	player.status = 1;
						player.start();
			    	}

			    	Log.d(TAG, "Java::playsound media state: "+player.mp.isPlaying()+" player state: "+player.status);
		        } catch (Exception ex) {
			        Log.e(TAG, "Java::Exception playing sound "+ex.getMessage());
			        Toast.makeText(mContext, "Error playing sound", Toast.LENGTH_LONG).show();
			        // Any failure in the toggle shows a toast and leaves the entry in error status
			        // 3 with no MediaPlayer.
			        if(player!=null) {
			        	if(player.mp!=null) player.mp.release();
			        	player.mp = null;
			        	player.status = 3; // error
			        }
			    }        	    
            } 
		});
	}

   	/**
   	 * Read only by `setupSound` for http streams, so it affects players created afterwards, not
   	 * ones already set up.
   	 */
   	public static synchronized void setUserAgent(String agent)
   	{
   		Log.d(TAG, "Java::setUserAgent "+agent);
		AGENT = agent;
   	}
   	
   	public static synchronized void setReferer(String referer)
   	{
   		Log.d(TAG, "Java::setReferer "+referer);
   		REFERER = referer;
   	}
}
