/*
 * Application entry point that keeps a static reference to itself, runs the SSH library's
 * initializers and applies the saved night mode. onCreate stores the instance before anything
 * else, so code run later can reach the settings through getInstance.
 */
package com.selviza.vpn;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import com.belnono.ssh.AppInitializer;
import com.belnono.ssh.config.AppSettings;
import com.belnono.ssh.util.Startup;

public class belnonoApplication extends Application {

    /**
     * Null until onCreate runs.
     */
    private static belnonoApplication instance;

    public static belnonoApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the initializers run, so they and the adapters can use getInstance.
        instance = this;
        AppInitializer.init(this);
        Startup.init(this);
        applyNightMode(this);
    }

    private void applyNightMode(Context context) {

        AppSettings settings = new AppSettings(context);
        // Only the exact value "on" selects night mode; any other value, including "off", sets
        // MODE_NIGHT_NO.
        boolean nightMode = settings.getNightMode().equals("on");
        if (nightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

    }


}
