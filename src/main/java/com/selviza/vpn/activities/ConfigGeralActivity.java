/*
 * Settings screen that hosts one preference fragment in a single container. It shows the general
 * preferences by default, or the SSH preferences when started with the sshAction intent action. A
 * preference that names a sub-fragment opens it in the same container on the back stack. Up and
 * back both end in a slide-right transition.
 */
package com.selviza.vpn.activities;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import androidx.fragment.app.Fragment;

import com.belnono.ssh.util.Startup;
import com.selviza.vpn.MainActivity;
import com.selviza.vpn.R;
import com.selviza.vpn.settings.GeneralPreferencesFragment;
import com.selviza.vpn.settings.SshPreferencesFragment;

public class ConfigGeralActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Intent action compared in onCreate; a caller sets it on the launching intent to open the SSH
     * screen directly.
     */
    public static String sshAction = "openSSHScreen";

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        android.os.Bundle args = pref.getExtras();
        // The class named by the preference's fragment attribute is built with the preference's
        // extras as arguments, and the caller becomes its target fragment.
        Fragment fragment = Fragment.instantiate(this, pref.getFragment(), args);
        fragment.setTargetFragment(caller, 0);
        // Added to the back stack so back returns to the previous preference screen instead of
        // closing the activity.
        getSupportFragmentManager().beginTransaction() .replace(R.id.fragment_configLinearLayout, fragment) .addToBackStack(null).commit();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.animate_slide_in_left, R.anim.animate_slide_out_right);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        PreferenceFragmentCompat preferenceFragment = new GeneralPreferencesFragment();
        
        String action = getIntent().getAction();
        // A null action, as from a plain explicit launch, keeps the general fragment and the
        // manifest title.
        if(action != null && action.equals(sshAction)){
            setTitle(R.string.settings_ssh);
            preferenceFragment = new SshPreferencesFragment();
        }

        ((LinearLayout) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens MainActivity through a new intent; this activity is not finished here.
                Intent intent = new Intent(ConfigGeralActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.animate_slide_in_left, R.anim.animate_slide_out_right);
            }
        });

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_configLinearLayout,	preferenceFragment)
                .commit();

        Startup.init();
    }
}
