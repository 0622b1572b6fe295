/*
 * Edits the SSH tunnel settings while keeping their stored values in the secure preferences from
 * AppSettings rather than in the default preferences. onResume copies each stored value into its
 * EditTextPreference, which writes it into the default preferences for editing. onPause moves each
 * SSH key and sshPortaLocal back into the secure preferences and removes them from the default
 * ones. The whole screen is disabled while the VPN is connected, and fields can be locked by the
 * protegerConfig and inputPassword flags.
 */
package com.selviza.vpn.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.belnono.ssh.config.AppSettings;
import com.belnono.ssh.status.ConnectionLevel;
import com.belnono.ssh.status.VpnManager;
import com.selviza.vpn.R;

/**
 *
 * Settings data of SSH Tunnel
 *
 */
public class SshPreferencesFragment extends PreferenceFragmentCompat implements VpnManager.StateListener {

    /**
     * Keys moved between the two preference stores; sshPortaLocal is handled separately and is
     * never locked.
     */
    protected String[] sshKeys = new String[]{"sshServer","sshPort", "sshUser", "sshPass"};

    private static final String LOG_TAG = SshPreferencesFragment.class.getSimpleName();
    private SharedPreferences securePrefs;
    private SharedPreferences prefs;
    private AppSettings appSettings;
    private Handler handler;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.sshtunnel_preferences, rootKey);

        // Sets the initial enabled state; later changes come through onVpnStateChanged.
        getPreferenceScreen().setEnabled(!VpnManager.isConnected());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // These fields are set after super.onCreate, which has already run onCreatePreferences, so
        // that method cannot use them.
        appSettings = new AppSettings(getContext());

        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        securePrefs = appSettings.getSecurePreferences();
    }

    @Override
    public void onResume() {
        super.onResume();

        String value;

        /*
         * Show the values kept in the secure prefs
         */

        for(String key : sshKeys) {
            if (securePrefs.contains(key)) {
                EditTextPreference edit = findPreference(key);
                value = securePrefs.getString(key, null);
                // setText also saves the value into the default preferences, which onPause then
                // moves back.
                edit.setText(value);
            }

            // With protegerConfig set, sshServer and sshPort are always locked, while sshUser and
            // sshPass stay editable only when inputPassword is also set; a key is locked even if
            // it has no stored value.
            if(securePrefs.getBoolean("protegerConfig", false)){
                if(key.equals("sshUser") || key.equals("sshPass")){
                    if(!securePrefs.getBoolean("inputPassword", false)) {
                        Preference pref = findPreference(key);
                        pref.setEnabled(false);
                        pref.setSummary(R.string.blocked);
                    }
                } else {
                    Preference pref = findPreference(key);
                    pref.setEnabled(false);
                    pref.setSummary(R.string.blocked);
                }
            }
        }

        if (securePrefs.contains("sshPortaLocal")) {
            EditTextPreference edit = findPreference("sshPortaLocal");
            value = securePrefs.getString("sshPortaLocal", null);
            edit.setText(value);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        /*
         * Move the SSH values from the default prefs into the secure prefs
         */

        SharedPreferences.Editor edit = prefs.edit();
        SharedPreferences.Editor se = securePrefs.edit();

        for(String key : sshKeys) {
            // Only keys present in the default preferences are moved, so a key left untouched
            // keeps its secure value; for example, sshPort edited to "22" is copied to the secure
            // preferences and removed from the default ones.
            if (prefs.contains(key)) {
                Log.d(LOG_TAG, "match found for " + key + " adding encrypted copy to secure prefs");
                se.putString(key, prefs.getString(key, null));
                edit.remove(key);
            }
        }

        if (prefs.contains("sshPortaLocal")) {
            Log.d(LOG_TAG, "match found for " + "sshPortaLocal" + " adding encrypted copy to secure prefs");
            se.putString("sshPortaLocal", prefs.getString("sshPortaLocal", null));
            edit.remove("sshPortaLocal");
        }
        // commit writes synchronously, so both stores are updated before onPause returns.
        edit.commit();
        se.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        //Disable during tunneling
        VpnManager.addStateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed when the fragment is destroyed; until then, state changes keep updating the
        // screen.
        VpnManager.removeStateListener(this);
    }

    @Override
    public void onVpnStateChanged(String state, String logMessage, int localizedResId, ConnectionLevel level, Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getPreferenceScreen().setEnabled(!VpnManager.isConnected());
            }
        });
    }
}
