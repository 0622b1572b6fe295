package com.selviza.vpn.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.g;
import androidx.preference.j;

import com.belnono.ssh.tunnel.ConnectionLevel;
import com.belnono.ssh.tunnel.VpnManager;
import com.selviza.vpn.R;

/**
 * Lets the user set DNS and UDP forwarding and their resolvers, locking them while the VPN is
 * connected.
 */
public class GeneralPreferencesFragment extends g implements Preference.d_2, VpnManager.StateListener {

    private SharedPreferences prefs;
    private Handler handler;

    /**
     * Forward toggles and resolver fields that are disabled as a group during a connection.
     */
    private String[] resolverKeys = new String[]{"dnsForward", "dnsResolver", "dnsResolver2","udpForward", "udpResolver"};

    @Override
    public void s1(Bundle savedInstanceState, String rootKey) {

        A1(R.xml.app_preferences, rootKey);

        // Called once so the preference screen is in place before the lookups below.
        n1();

        prefs = j.b(t());

        CheckBoxPreference udpCheckBox = (CheckBoxPreference) c("udpForward");
        // Registers this fragment as change listener so resolver fields follow their toggle
        // immediately.
        udpCheckBox.w0(this);
        CheckBoxPreference dnsCheckbox = (CheckBoxPreference) c("dnsForward");
        dnsCheckbox.w0(this);

        // Sets the initial enabled state from the current connection state.
        refreshResolverStates(VpnManager.isConnected());
    }

    @Override
    public void a0(Bundle savedInstanceState) {
        super.a0(savedInstanceState);
        // Created here so state callbacks can be posted to the UI thread.
        handler = new Handler();
    }

    @Override
    public void u0() {
        super.u0();
        VpnManager.addStateListener(this);
    }

    @Override
    public void q0() {
        super.q0();
        VpnManager.removeStateListener(this);
    }

    private void refreshResolverStates(boolean isConnected){
        if(isConnected) {
            for (String resolverKey : resolverKeys) {
                n1().a(resolverKey).p0(false);
            }
        } else
            applyForwardStates(true);
    }

    private void applyForwardStates(boolean newStates){

        EditTextPreference udpResolverPref = (EditTextPreference) c("udpResolver");
        EditTextPreference primaryDNS = (EditTextPreference) c("dnsResolver");
        EditTextPreference secondaryDNS = (EditTextPreference) c("dnsResolver2");

        for (String resolverKey : resolverKeys) {
            Preference pref = n1().a(resolverKey);

            // Enables all keys first, then the next lines disable each resolver whose toggle is
            // off.
            pref.p0(newStates);
        }

        // Reads saved values, so it reflects toggles only after they are stored.
        boolean useUDP = prefs.getBoolean("udpForward", false);
        boolean useDNS = prefs.getBoolean("dnsForward", false);
        udpResolverPref.p0(useUDP);
        primaryDNS.p0(useDNS);
        secondaryDNS.p0(useDNS);
    }

    @Override
    public boolean b(Preference preference, Object newValue) {

        switch(preference.v()){
            case "udpForward":{
                // newValue is the pending value, not yet saved, so resolver fields follow the
                // click at once.
                boolean useUDPMode = (boolean) newValue;
                EditTextPreference res = (EditTextPreference) c("udpResolver");
                res.p0(useUDPMode);
                break;
            }
            case "dnsForward":{
                boolean useDNSMode = (boolean) newValue;
                EditTextPreference res1 = (EditTextPreference) c("dnsResolver");
                res1.p0(useDNSMode);
                res1 = (EditTextPreference) c("dnsResolver2");
                res1.p0(useDNSMode);
                break;
            }
        }

        // Returning true lets the new value be saved.
        return true;
    }

    @Override
    public void onVpnStateChanged(String state, String logMessage, int localizedResId, ConnectionLevel level, Intent Intent) {
        // State callbacks may arrive off the UI thread, so the update is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshResolverStates(VpnManager.isConnected());
            }
        });
    }
}
