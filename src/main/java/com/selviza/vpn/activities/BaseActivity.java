/*
 * Base for the app's screens that sets this activity's night mode from the app settings, sets the
 * title from the manifest label, and applies LocaleWrapper to the base context before any
 * resources load. Subclasses call super.onCreate first so both steps run before their own setup.
 */
package com.selviza.vpn.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.belnono.ssh.config.AppSettings;
import com.selviza.vpn.settings.LocaleWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyNightMode();
        applyLabelTitle();
    }

    protected void applyLabelTitle(){
        PackageManager pm = getPackageManager();
        android.content.ComponentName cn = getComponentName();
        try {
            ActivityInfo ai = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
            // labelRes is 0 when the activity has no label resource, and the current title is then
            // kept.
            if (ai.labelRes != 0) {
                setTitle(ai.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Apply on or off night mode
     *
     */
    public void applyNightMode() {
        int mode;

        /*
         * Turns on or off night mode according to the value set in the app settings
         */

        AppSettings settings = new AppSettings(this);

        String nightMode = settings.getNightMode();
        
        // Only the exact string "on" selects night; any other value, such as "off", gives day.
        // getNightMode must not return null, since equals is called on its result.
        if (nightMode.equals("on"))
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        else
            mode = AppCompatDelegate.MODE_NIGHT_NO;

        getDelegate().setLocalNightMode(mode);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before super attaches it, so every resource this activity loads
        // uses the wrapped locale.
        super.attachBaseContext(LocaleWrapper.wrap(newBase));
    }
}
