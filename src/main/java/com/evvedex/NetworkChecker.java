/*
 * Keeps the application context in a static field that init sets, and asks ConnectivityManager for
 * the active network on every call.
 */
package com.evvedex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the running app has a network connection. The app hands it its context at start.
 */
public class NetworkChecker {
    private static Context context;

    public static void init(Context context) {
        // The application context is kept, not the one passed in, so the static field never holds
        // an activity alive.
        NetworkChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        if (context == null) {
            // Before init has run, this reports no connection instead of failing.
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
