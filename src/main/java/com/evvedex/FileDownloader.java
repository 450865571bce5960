/*
 * An IntentService that runs one download at a time on its worker thread and reports through
 * LocalBroadcastManager. A CANCEL request is intercepted in onStartCommand on the main thread,
 * where it sets the CancelFlag that the current download polls between reads; onDestroy does the
 * same. Every broadcast copies the request's extras, so receivers can tell which download it is
 * about. On every failure or cancel after data starts arriving, the partial file is deleted; on
 * success it is renamed.
 */
package com.evvedex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH in the background and reports as local broadcasts: DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the extras of the request.
 * The data goes to a temporary file that is renamed to TO_PATH only when complete.
 */
public class FileDownloader extends IntentService {
	// Set on the worker thread and cancelled from the main thread.
	private volatile Cancelable cancelable;

	/**
	 * Created in onCreate, which runs before any request reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Read once into a local, because the worker may null the field between the check and the
		// cancel.
		Cancelable running = cancelable;
		if (running != null) {
			running.cancel();
			cancelable = null;
		}
		super.onDestroy();
	}

	private Intent buildBroadcast(String action, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so a receiver can match the broadcast to its FROM_URI
		// or TO_PATH.
		if (intent != null) broadcastIntent.putExtras(intent.getExtras());
		return broadcastIntent;
	}

	private void sendError(Intent intent, String message) {
		Intent broadcastIntent = buildBroadcast("com.evvedex.FileDownloader.broadcast.ERROR", intent);
		broadcastIntent.putExtra("com.evvedex.extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(broadcastIntent);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	// A CANCEL request was already acted on in onStartCommand.
    	if ("com.evvedex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
    		return;
    	}
    	String fromUri = intent.getStringExtra("com.evvedex.extra.FROM_URI");
    	String toPath = intent.getStringExtra("com.evvedex.extra.TO_PATH");
    	String accept = intent.getStringExtra("com.evvedex.extra.ACCEPT_HEADER");
    	ArrayList<String> unacceptable =
    			intent.getStringArrayListExtra("com.evvedex.extra.UNACCEPTABLE_MIME_TYPES");
    	// A fresh flag per request, published before any network work, so any CANCEL from now on
    	// reaches this download and not a later one.
    	Cancelable flag = new CancelFlag();
    	cancelable = flag;
    	broadcaster.sendBroadcast(buildBroadcast("com.evvedex.FileDownloader.broadcast.DOWNLOADING", intent));
    	// Data goes to TO_PATH plus ".part", so a partial download never sits at TO_PATH. For
    	// example, /x/a.mp3 is written as /x/a.mp3.part.
    	File temp = new File(toPath + ".part");
    	HttpURLConnection connection = null;
    	try {
    		connection = (HttpURLConnection) new URL(fromUri).openConnection();
    		if (accept != null) connection.setRequestProperty("Accept", accept);
    		int code = connection.getResponseCode();
    		// Any status other than 200 ends with an ERROR broadcast whose message is, for
    		// example, "HTTP 404 Not Found". No file has been created yet at this point.
    		if (code != HttpURLConnection.HTTP_OK) {
    			sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
    			return;
    		}
    		// The type without its parameters, e.g. "text/html; charset=utf-8" is "text/html".
    		String type = connection.getContentType();
    		// Only the response's type is lower-cased, so the list entries must already be in
    		// lower case to match. A null list or a missing Content-Type skips the check.
    		if (type != null && unacceptable != null &&
    				unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
    			sendError(intent, "Unacceptable type " + type);
    			return;
    		}
    		// total is -1 when the server sends no Content-Length, and it is passed on as is in
    		// PROGRESS.
    		long total = connection.getContentLength(), done = 0, lastReport = 0;
    		InputStream in = connection.getInputStream();
    		OutputStream out = new FileOutputStream(temp);
    		try {
    			byte[] buffer = new byte[8192];
    			int count;
    			// The flag is checked before each read, so a cancel takes effect after at most one
    			// more buffer. read returns -1 at the end of the stream, which ends the loop.
    			while (!flag.isCancelled() && (count = in.read(buffer)) > 0) {
    				out.write(buffer, 0, count);
    				done += count;
    				// Progress goes out at most twice a second.
    				if (System.currentTimeMillis() - lastReport >= 500) {
    					lastReport = System.currentTimeMillis();
    					Intent progress = buildBroadcast("com.evvedex.FileDownloader.broadcast.PROGRESS", intent);
    					progress.putExtra("com.evvedex.extra.PROGRESS_BYTES", done);
    					progress.putExtra("com.evvedex.extra.TOTAL_BYTES", total);
    					broadcaster.sendBroadcast(progress);
    				}
    			}
    		} finally {
    			out.close();
    			in.close();
    		}
    		// Checked again because the loop ends the same way whether it was cancelled or reached
    		// the end of the stream.
    		if (flag.isCancelled()) {
    			temp.delete();
    			broadcaster.sendBroadcast(buildBroadcast("com.evvedex.FileDownloader.broadcast.CANCELLED", intent));
    		} else if (temp.renameTo(new File(toPath))) {
    			broadcaster.sendBroadcast(buildBroadcast("com.evvedex.FileDownloader.broadcast.DOWNLOADED", intent));
    		} else {
    			temp.delete();
    			sendError(intent, "Unable to write " + toPath);
    		}
    	} catch (IOException ex) {
    		temp.delete();
    		sendError(intent, ex.toString());
    	} finally {
    		// Cleared on every exit, so a later CANCEL or onDestroy never touches a finished
    		// download's flag.
    		cancelable = null;
    		if (connection != null) connection.disconnect();
    	}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here, on the main thread, through the shared flag: the worker would
		// only reach this request after the running download had finished.
		if (intent != null && "com.evvedex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Cancelable running = cancelable;
			// With no download running, the request is simply dropped. A download queued behind it
			// gets a fresh flag and is not cancelled.
			if (running != null) running.cancel();
		}
		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
