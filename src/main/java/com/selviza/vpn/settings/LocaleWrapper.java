package com.selviza.vpn.settings;

import android.content.Context;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class LocaleWrapper {

    /**
     * The context in the language chosen in the settings; "default" keeps the system's.
     */
    public static Context wrap(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("idioma", "default");
        if (language.equals("default"))
            return context;
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return context.createConfigurationContext(config);
    }
}
