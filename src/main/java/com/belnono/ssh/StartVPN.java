package com.belnono.ssh;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.belnono.ssh.tunnel.TunnelService;

/**
 * Asks for the user's VPN consent when it is not granted yet, then starts the tunnel service.
 */
public class StartVPN extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null)
            startActivityForResult(consent, 0);
        else
            onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
            startService(new Intent(this, TunnelService.class));
        finish();
    }
}
