/*
 * Keeps the application context that init stores in a static field, and answers from the active
 * network's state whether the device is connected. init must run before isConnected, which reads
 * that field.
 */
package com.lorvivex.murottalalquran30juz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The connectivity check. The app's screen hands it the application context at start. */
final class NetworkUtil {
    private static Context context;

    private NetworkUtil() {
    }

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
