package com.belnono.ssh.config;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's settings: the default shared preferences (also written by the settings screens and
 * read by the tunnel) and the encrypted ones that keep the SSH login.
 */
public class AppSettings {

    private final Context context;
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * "on" is the dark theme; anything else, and the default "off", the light one.
     */
    public String getTheme() {
        return prefs.getString("modoNoturno", "off");
    }

    public void setTheme(String theme) {
        prefs.edit().putString("modoNoturno", theme).commit();
    }

    public String getNightMode() {
        return getTheme();
    }

    public String getDarkMode() {
        return getTheme();
    }

    public boolean isDebugEnabled() {
        return prefs.getBoolean("modoDebug", false);
    }

    public boolean isShowNoLogWindow() {
        return prefs.getBoolean("showNoLogWindow", false);
    }

    public SharedPreferences getSecurePreferences() {
        return new SecurePreferences(context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE));
    }
}
