package com.belnono.ssh.tls;

import android.app.Activity;

import com.belnono.ssh.tunnel.TunnelService;

public class VpnLauncher {

    /**
     * Called while a tunnel runs: stops it, closing its SSH session and local port.
     */
    public static void start(Activity activity) {
        TunnelService.stopTunnel();
    }
}
