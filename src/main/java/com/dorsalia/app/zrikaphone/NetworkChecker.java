/*
 * Static helpers that ask the ConnectivityManager about the active network. init stores a context
 * once, and both queries go through getActiveNetworkInfo. Before init, or when the manager or
 * active network is missing, both queries answer false.
 */
package com.dorsalia.app.zrikaphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the system's connectivity state. init must run first (AudioCacheService.onCreate does it);
 * until then no network is reported.
 */
final class NetworkChecker {
    private static Context context;

    static void init(Context context) {
        // Keeps the application context, so a static field never holds an Activity that was passed
        // in.
        NetworkChecker.context = context.getApplicationContext();
    }

    static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // Available only says a connection is possible; isConnected below also needs it to be
        // established and able to carry data.
        return info != null && info.isAvailable();
    }

    static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
