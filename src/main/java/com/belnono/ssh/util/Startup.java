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
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (!VpnManager.isRunning() && (network == null || !network.isConnected()))
            VpnManager.updateState("NONETWORK", "", 0, ConnectionLevel.LEVEL_NONETWORK);
    }
}
