package com.belnono.ssh.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnono.ssh.status.ConnectionLevel;
import com.belnono.ssh.status.VpnManager;

/**
 * Keeps the application context for the tunnel core and, on each screen start, reports when there
 * is no network while no tunnel runs.
 */
public class Startup {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void init() {
        if (!VpnManager.isRunning() && !hasNetwork(appContext))
            VpnManager.updateState("NONETWORK", "", 0, ConnectionLevel.LEVEL_NONETWORK);
    }

    public static boolean hasNetwork(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
