// Stand-in for the device's packet forwarder (native tun2socks, not served here): it is handed the
// VPN interface and the local SOCKS port, and only logs; moving IP packets is the device's part.
package com.belnono.ssh.tunnel;

import android.os.ParcelFileDescriptor;

import com.belnono.ssh.status.VpnManager;

public class Tun2Socks {

    public static void start(ParcelFileDescriptor vpnInterface, int socksPort, String udpResolver) {
        VpnManager.logInfo("Forwarding the VPN interface to SOCKS 127.0.0.1:" + socksPort
                + (udpResolver != null ? ", UDP through " + udpResolver : ""));
    }

    public static void stop() {
        VpnManager.logDebug("Packet forwarding stopped");
    }
}
