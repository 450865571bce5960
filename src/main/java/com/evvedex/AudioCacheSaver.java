/*
 * Saves an audio cache map to a file in the background and reports the result by local broadcast.
 * onStartCommand runs on the main thread. For each non-null start it posts a foreground
 * notification on Android O and later, handles a CANCEL action at once, and passes every other
 * intent to the IntentService worker queue. onHandleIntent looks up the map for the filename
 * extra, saves it with a cancel flag, and sends SAVED, CANCELLED or ERROR. The volatile cancelable
 * field links the two threads, so a CANCEL or onDestroy can stop a save in progress.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
	/**
	 * Same channel id and notification id as AudioCacheUpdater, so both services post into one
	 * channel and one notification slot.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	
	/**
	 * True while startForeground has been called and not undone, so stopForeground runs only when
	 * needed.
	 */
	private boolean foregroundStarted;
	// Set on the worker thread and cancelled from the main thread.
	private volatile Cancelable cancelable;
	
	private LocalBroadcastManager broadcaster;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

		NotificationManager mgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance, hidden on the lock screen, and no badge, lights or vibration.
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
		// Cancelling here lets a save still running on the worker thread stop when the service is
		// torn down.
		if (cancelable != null) {
			cancelable.cancel();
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
    	String filename = intent.getStringExtra("com.evvedex.extra.FILENAME");
    	Intent broadcastIntent;

    	AudioCacheMap map = AudioCacheService.getMap(filename);

    	// A missing map or empty filename gives an ERROR broadcast; the original extras are copied
    	// so receivers see the same filename.
    	if (map == null || filename == null || filename.length() <= 0) {
			broadcastIntent = new Intent();
			broadcastIntent.setAction("com.evvedex.AudioCacheSaver.broadcast.ERROR");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) broadcastIntent.putExtras(intent.getExtras());
			broadcaster.sendBroadcast(broadcastIntent);
    	} else {
    		// Kept locally too, since onDestroy may clear the field while the save runs.
    		Cancelable saveFlag = cancelable = new CancelFlag();
    		try {
	    		// The outcome is read from the flag after save returns: set means CANCELLED and
	    		// clear means SAVED, while an IOException means ERROR.
	    		map.save(this, filename, saveFlag);
	    		if (saveFlag.isCancelled()) {
	    			broadcastIntent = new Intent();
	    			broadcastIntent.setAction("com.evvedex.AudioCacheSaver.broadcast.CANCELLED");
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			if (intent != null) broadcastIntent.putExtras(intent.getExtras());
	    		} else {
		    		broadcastIntent = new Intent();
		    		broadcastIntent.setAction("com.evvedex.AudioCacheSaver.broadcast.SAVED");
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		if (intent != null) broadcastIntent.putExtras(intent.getExtras());
	    		}
				broadcaster.sendBroadcast(broadcastIntent);
    		} catch (IOException ex) {
    			ex.printStackTrace();
    			broadcastIntent = new Intent();
    			broadcastIntent.setAction("com.evvedex.AudioCacheSaver.broadcast.ERROR");
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			if (intent != null) broadcastIntent.putExtras(intent.getExtras());
    			broadcaster.sendBroadcast(broadcastIntent);
    		}
    	}

		// Drops the notification after each handled intent; the next start command posts it again.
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
				// Runs for every non-null start before the action is checked, so a CANCEL also
				// posts the notification briefly before removing it.
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			if (action != null && action.equals("com.evvedex.AudioCacheSaver.action.CANCEL")) {
				if (cancelable != null) cancelable.cancel() ;
				stopForeground(true);
				foregroundStarted = false;
				stopSelf();
				// Not queued to the worker, which would take it for a save.
				return START_NOT_STICKY;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
