/*
 * Broadcast receiver whose onReceive ignores every intent it is given.
 */
package com.evvedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
