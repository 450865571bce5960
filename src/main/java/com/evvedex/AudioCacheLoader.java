/*
 * Handles each load request on the IntentService worker thread, one request at a time, reading the
 * named file into a fresh AudioCacheMap sized to the service's capacity. Only a load that finishes
 * without a cancel is passed to AudioCacheService.registerMap. The cancel flag is kept in a
 * volatile field so that onDestroy, on the main thread, can stop a load partway. The field is
 * cleared again when the request ends.
 */
package com.evvedex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads one stored audio cache map in the background into a new map, registers it with
 * AudioCacheService and reports the result as a local broadcast (LOADED, FILE_NOT_FOUND, CANCELLED
 * or ERROR). Each broadcast carries the extras of the request.
 */
public class AudioCacheLoader extends IntentService {
	// Set on the worker thread and cancelled from the main thread.
	private volatile Cancelable cancelable;

	private LocalBroadcastManager broadcaster;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load still running on the worker thread stops and reports CANCELLED.
		Cancelable running = cancelable;
		if (running != null) {
			running.cancel();
			cancelable = null;
		}
		super.onDestroy();
	}

	private void sendBroadcast(String action, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver match each result to the file it asked for.
		if (intent != null) broadcastIntent.putExtras(intent.getExtras());
		broadcaster.sendBroadcast(broadcastIntent);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	String filename = intent.getStringExtra("com.evvedex.extra.FILENAME");

    	// A missing or empty filename is reported as ERROR without touching storage.
    	if (filename == null || filename.length() <= 0) {
    		sendBroadcast("com.evvedex.AudioCacheLoader.broadcast.ERROR", intent);
    		return;
    	}
    	AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
    	Cancelable flag = new CancelFlag();
    	cancelable = flag;
    	try {
    		map.load(this, filename, flag);
    		// A cancelled load may hold only part of the file, so it is never registered.
    		if (flag.isCancelled()) {
    			sendBroadcast("com.evvedex.AudioCacheLoader.broadcast.CANCELLED", intent);
    		} else {
    			AudioCacheService.registerMap(filename, map);
    			sendBroadcast("com.evvedex.AudioCacheLoader.broadcast.LOADED", intent);
    		}
    	} catch (FileNotFoundException ex) {
    		// FileNotFoundException is caught before its superclass IOException, so a file that
    		// was never saved gets its own result.
    		sendBroadcast("com.evvedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
    	} catch (IOException ex) {
    		ex.printStackTrace();
    		sendBroadcast("com.evvedex.AudioCacheLoader.broadcast.ERROR", intent);
    	}
    	cancelable = null;
    }
}
