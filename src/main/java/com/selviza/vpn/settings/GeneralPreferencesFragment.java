/*
 * Shows the general preference screen and keeps the DNS and UDP forwarding fields enabled or
 * disabled according to both the VPN connection and the forwarding checkboxes. While connected,
 * every key in resolverKeys is disabled. When disconnected, the checkboxes are enabled and each
 * resolver field follows its checkbox. Checkbox changes update the fields at once through
 * onPreferenceChange, and VPN state changes arrive through a listener held between onStart and
 * onStop and run again on the handler.
 */
package com.selviza.vpn.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.belnono.ssh.status.ConnectionLevel;
import com.belnono.ssh.status.VpnManager;
import com.selviza.vpn.R;

public class GeneralPreferencesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, VpnManager.StateListener {

    private SharedPreferences prefs;
    private Handler handler;

    /**
     * The two checkboxes and three resolver fields whose enabled state is managed here; each key
     * must exist in app_preferences, or findPreference returns null.
     */
    private String[] resolverKeys = new String[]{"dnsForward", "dnsResolver", "dnsResolver2","udpForward", "udpResolver"};

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.app_preferences, rootKey);

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        CheckBoxPreference udpCheckBox = (CheckBoxPreference) findPreference("udpForward");
        udpCheckBox.setOnPreferenceChangeListener(this);
        CheckBoxPreference dnsCheckbox = (CheckBoxPreference) findPreference("dnsForward");
        dnsCheckbox.setOnPreferenceChangeListener(this);

        // Sets the initial state from the current connection, because the state listener is only
        // registered in onStart.
        refreshResolverStates(VpnManager.isConnected());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, which has already run onCreatePreferences; the handler is
        // used only by state callbacks after onStart.
        handler = new Handler();
    }

    @Override
    public void onStart() {
        super.onStart();
        VpnManager.addStateListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VpnManager.removeStateListener(this);
    }

    private void refreshResolverStates(boolean isConnected){
        if(isConnected) {
            for (String resolverKey : resolverKeys) {
                getPreferenceManager().findPreference(resolverKey).setEnabled(false);
            }
        } else
            applyForwardStates(true);
    }

    private void applyForwardStates(boolean newStates){

        EditTextPreference udpResolverPref = (EditTextPreference) findPreference("udpResolver");
        EditTextPreference primaryDNS = (EditTextPreference) findPreference("dnsResolver");
        EditTextPreference secondaryDNS = (EditTextPreference) findPreference("dnsResolver2");

        // Enables every field first, so the stored checkbox values below decide only the three
        // resolver fields.
        for (String resolverKey : resolverKeys) {
            Preference pref = getPreferenceManager().findPreference(resolverKey);

            pref.setEnabled(newStates);
        }

        // Stored values are read, not the checkbox views: for example, udpForward true and
        // dnsForward false leave udpResolver enabled and both DNS resolvers disabled.
        boolean useUDP = prefs.getBoolean("udpForward", false);
        boolean useDNS = prefs.getBoolean("dnsForward", false);
        udpResolverPref.setEnabled(useUDP);
        primaryDNS.setEnabled(useDNS);
        secondaryDNS.setEnabled(useDNS);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        switch(preference.getKey()){
            case "udpForward":{
                // newValue is used because the new checkbox value is not yet saved while this
                // listener runs; returning true lets it be saved.
                boolean useUDPMode = (boolean) newValue;
                EditTextPreference res = (EditTextPreference) findPreference("udpResolver");
                res.setEnabled(useUDPMode);
                break;
            }
            case "dnsForward":{
                boolean useDNSMode = (boolean) newValue;
                EditTextPreference res1 = (EditTextPreference) findPreference("dnsResolver");
                res1.setEnabled(useDNSMode);
                res1 = (EditTextPreference) findPreference("dnsResolver2");
                res1.setEnabled(useDNSMode);
                break;
            }
        }

        return true;
    }

    @Override
    public void onVpnStateChanged(String state, String logMessage, int localizedResId, ConnectionLevel level, Intent intent) {
        // Posting runs the refresh on the looper of the thread that created the handler, the one
        // that ran onCreate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshResolverStates(VpnManager.isConnected());
            }
        });
    }
}
