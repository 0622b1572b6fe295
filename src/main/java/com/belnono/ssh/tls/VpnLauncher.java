package com.belnono.ssh.tls;

import android.app.Activity;

public class VpnLauncher {
    public static void start(Activity activity) {
    }
}
