package com.belnono.ssh;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.belnono.ssh.status.VpnManager;

/**
 * Start-up work of the tunnel core: the notification channel its service posts to.
 */
public class AppInitializer {

    public static final String CHANNEL_ID = "vpn_tunnel";

    public static void init(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = application.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "VPN tunnel", NotificationManager.IMPORTANCE_LOW));
        }
        VpnManager.logDebug("Tunnel core initialized");
    }
}
