/*
 * Marks one cache entry as downloaded and writes the cache file back. The worker loads an
 * AudioCacheMap from the filename extra, or starts empty if no file exists. It then sets the key's
 * path, downloaded flag and DOWNLOADED state, saves the map, and broadcasts SAVED, CANCELLED or
 * ERROR with the request's extras. Start commands on the main thread post the foreground
 * notification. For a CANCEL action they cancel the running load or save through the volatile
 * cancelable field and stop the service. The CANCEL intent is still queued to the worker, whose
 * CANCEL branch does nothing with it.
 */
package com.evvedex;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	
	private LocalBroadcastManager broadcaster;
	private boolean foregroundStarted;

	// Set on the worker thread and cancelled from the main thread.
	private volatile Cancelable cancelable;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/** Sends a broadcast indicating the operation was cancelled. */
	private void sendCancelledBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evvedex.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the request's extras into the broadcast, so it carries whatever filename, key and
		// path were sent.
		if (intent != null) broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/** Sends a broadcast indicating that there was an error. */
	private void sendErrorBroadcast(Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evvedex.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null) broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			mgr.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Read once into a local because the worker may set the field to null between the check
		// and the cancel call.
		Cancelable running = cancelable;
		if (running != null) {
			running.cancel();
			cancelable = null;
		}

		if (foregroundStarted) {
			stopForeground(true);
			foregroundStarted = false;
		}

		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	// The label lets the cancel and error paths leave the block and still reach the foreground
    	// cleanup below.
    	handle:
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.evvedex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
            	final String filename = intent.getStringExtra("com.evvedex.extra.AUDIO_CACHE_FILENAME");
            	final String key = intent.getStringExtra("com.evvedex.extra.KEY");
            	final String path = intent.getStringExtra("com.evvedex.extra.PATH");

            	// All three extras must be non-empty; a request missing any of them yields only an
            	// ERROR broadcast.
            	if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0 || path == null || path.length() <= 0) {
            		sendErrorBroadcast(intent);
            	} else {
	    			AudioCacheMap map = new AudioCacheMap();

	    			// Kept locally too, since onDestroy may clear the field while the load runs.
	    			Cancelable loadFlag = cancelable = new CancelFlag();
	    			// FileNotFoundException must be caught before its superclass IOException; it
	    			// means there is no earlier file, so the update goes on from the empty map.
	    			try {
	    				map.load(this, filename, loadFlag);
	    				if (loadFlag.isCancelled()) {
			    			sendCancelledBroadcast(intent);
			    			cancelable = null;
			    			break handle;
	    				}
	    				// Cleared between load and save, so a CANCEL arriving then finds no flag
	    				// to cancel; the save gets its own flag.
	    				cancelable = null;
	    			} catch (FileNotFoundException ex) {
	    				// no old data
	    			} catch (IOException ex) {
	    				ex.printStackTrace();
			    		sendErrorBroadcast(intent);
			    		cancelable = null;
	    				break handle;
	    			}
	    			// Example: for key K and path P, the entry ends with path P, downloaded true
	    			// and state DOWNLOADED before the save.
	    			map.setPath(key, path);
	    			map.setDownloaded(key, true);
	    			map.setState(key, CacheItem.CacheState.DOWNLOADED);

	    			if (filename == null || filename.length() <= 0) {
	    	    		sendErrorBroadcast(intent);    			
	    			} else {
	        			Cancelable saveFlag = cancelable = new CancelFlag();
	    				try {
	    		    		map.save(this, filename, saveFlag);
	    		    		if (saveFlag.isCancelled()) {
			    	    		sendCancelledBroadcast(intent);
	    		    		} else {
	    		    			cancelable = null;
	        		    		Intent broadcastIntent = new Intent();
	        		    		broadcastIntent.setAction("com.evvedex.AudioCacheUpdater.broadcast.SAVED");
	        		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    		if (intent != null) broadcastIntent.putExtras(intent.getExtras());
	        					broadcaster.sendBroadcast(broadcastIntent);
	    		    		}
	    				} catch (IOException ex) {
	    					ex.printStackTrace();
				    		sendErrorBroadcast(intent);    		    		    			
	    				}
	    			}
            	}
            } else if ("com.evvedex.AudioCacheUpdater.action.CANCEL".equals(action)) {
            }
        }
        // Reached after each outcome, the labelled breaks included, and removes the notification
        // once the intent is handled.
        if (foregroundStarted) {
			stopForeground(true);
			foregroundStarted = false;
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				foregroundStarted = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			// Cancel stops the running work and the service but, unlike AudioCacheSaver, falls
			// through, so the CANCEL intent is also queued for onHandleIntent.
			if (action != null && action.equals("com.evvedex.AudioCacheUpdater.action.CANCEL")) {
				Cancelable running = cancelable;
				if (running != null) running.cancel() ;
				stopForeground(true);
				foregroundStarted = false;
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
