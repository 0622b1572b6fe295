/*
 * Robolectric tests of the settings screens, all run on ConfigGeralActivity and read through the
 * fragment() and enabled() helpers. The general screen is reached from the main drawer; its DNS
 * and UDP resolver fields follow their forward switches. The whole set locks while VpnManager
 * reports a connection, and its sshScreen entry and back button start other screens. The SSH
 * screen is opened straight from its action: its values must reach the secure preferences
 * encrypted and come back on resume. Its login fields obey the protegerConfig and inputPassword
 * flags. A last test covers the secure store round trip, a rejected DerivationParams and the
 * stored language.
 */
package com.selviza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.belnono.ssh.config.AppSettings;
import com.belnono.ssh.status.ConnectionLevel;
import com.belnono.ssh.status.VpnManager;
import com.belnono.ssh.util.crypto.CipherAlgorithm;
import com.belnono.ssh.util.crypto.DerivationParams;
import com.belnono.ssh.util.crypto.DigestAlgorithm;
import com.google.android.material.navigation.NavigationView;
import com.selviza.vpn.activities.ConfigGeralActivity;
import com.selviza.vpn.settings.SshPreferencesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestBase {

    /**
     * Idles before the lookup. The cast holds for both the general and the SSH screen, since both
     * host a PreferenceFragmentCompat in the same container.
     */
    private static PreferenceFragmentCompat fragment(ActivityController<ConfigGeralActivity> screen) {
        idle();
        return (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentById(R.id.fragment_configLinearLayout);
    }

    /**
     * Returns the states in the order of the keys, so the expected arrays below are read by
     * position; a key with no preference makes findPreference give null and the loop throws.
     */
    private static boolean[] enabled(PreferenceFragmentCompat fragment, String... keys) {
        boolean[] states = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++)
            states[i] = fragment.findPreference(keys[i]).isEnabled();
        return states;
    }

    @Test
    public void generalScreenTogglesLockWhileConnectedAndOpensSshScreen() {
        MainActivity main = startMain();
        ((NavigationView) main.findViewById(R.id.drawerNavigationView)).getMenu().performIdentifierAction(R.id.settings, 0);
        ActivityController<ConfigGeralActivity> screen = Robolectric.buildActivity(ConfigGeralActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        PreferenceFragmentCompat general = fragment(screen);
        String[] keys = {"dnsForward", "dnsResolver", "dnsResolver2", "udpForward", "udpResolver"};
        // At start only the two forward switches are enabled, and each resolver is disabled while
        // its switch is off.
        assertArrayEquals(new boolean[]{true, false, false, true, false}, enabled(general, keys));
        general.findPreference("dnsForward").performClick();
        // Turning DNS forwarding on enables both DNS resolvers, while udpResolver stays off
        // because UDP forwarding is still off.
        assertArrayEquals(new boolean[]{true, true, true, true, false}, enabled(general, keys));
        general.findPreference("udpForward").performClick();
        general.findPreference("dnsForward").performClick();
        // After UDP on and DNS off the pattern flips: the DNS resolvers are off again and
        // udpResolver is on.
        assertArrayEquals(new boolean[]{true, false, false, true, true}, enabled(general, keys));

        VpnManager.updateState("CONECTADO", "", 0, ConnectionLevel.LEVEL_CONNECTED);
        idle();
        // new boolean[5] is all false, so a connected state must disable every one of the five,
        // switches included.
        assertArrayEquals(new boolean[5], enabled(general, keys));
        VpnManager.updateState("DISCONNECTED", "", 0, ConnectionLevel.LEVEL_NOTCONNECTED);
        idle();
        // Disconnecting restores the pattern from before the connection rather than a fresh
        // default, so the screen keeps the switch states.
        assertArrayEquals(new boolean[]{true, false, false, true, true}, enabled(general, keys));

        general.findPreference("sshScreen").performClick();
        Intent ssh = shadowOf(screen.get()).getNextStartedActivity();
        // The SSH screen is the same activity class started with its own action, which selects the
        // title and the SshPreferencesFragment checked below.
        assertEquals("openSSHScreen", ssh.getAction());
        ActivityController<ConfigGeralActivity> sshScreen = Robolectric.buildActivity(ConfigGeralActivity.class, ssh).setup();
        assertEquals("SSH Settings", sshScreen.get().getTitle().toString());
        assertTrue(fragment(sshScreen) instanceof SshPreferencesFragment);

        screen.get().findViewById(R.id.back).performClick();
        // The back button starts MainActivity explicitly instead of only finishing the screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Compares the printed forms, such as "[true, false]", so a mismatch reports both whole arrays
     * in one message.
     */
    private static void assertArrayEquals(boolean[] expected, boolean[] actual) {
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }

    @Test
    public void sshScreenKeepsItsValuesEncrypted() {
        Intent open = new Intent(ConfigGeralActivity.sshAction);
        ActivityController<ConfigGeralActivity> screen = Robolectric.buildActivity(ConfigGeralActivity.class, open).setup();
        PreferenceFragmentCompat ssh = fragment(screen);
        ((EditTextPreference) ssh.findPreference("sshServer")).setText("127.0.0.1");
        ((EditTextPreference) ssh.findPreference("sshPass")).setText("abc");
        ((EditTextPreference) ssh.findPreference("sshPortaLocal")).setText("1090");
        // The password summary is masked, while the port summary shows the text itself.
        assertEquals("***", ssh.findPreference("sshPass").getSummary().toString());
        assertEquals("1090", ssh.findPreference("sshPortaLocal").getSummary().toString());

        // The checks below expect the screen to have saved its values by the time it is paused.
        screen.pause();
        AppSettings settings = new AppSettings(screen.get());
        // Neither value may land in the plain preferences.
        assertFalse(settings.getPrefs().contains("sshServer"));
        assertFalse(settings.getPrefs().contains("sshPass"));
        SharedPreferences file = screen.get().getSharedPreferences("secure_prefs", 0);
        // The raw secure_prefs file must hold neither the server nor the password as plain text.
        assertNotEquals("127.0.0.1", file.getString("sshServer", null));
        assertFalse(file.getString("sshPass", "").contains("abc"));
        // Read through AppSettings, the secure preferences give the plain values back.
        assertEquals("127.0.0.1", settings.getSecurePreferences().getString("sshServer", null));
        assertEquals("1090", settings.getSecurePreferences().getString("sshPortaLocal", null));

        screen.resume();
        // On resume the fields are filled again from the secure store.
        assertEquals("127.0.0.1", ((EditTextPreference) ssh.findPreference("sshServer")).getText());
        assertEquals("abc", ((EditTextPreference) ssh.findPreference("sshPass")).getText());

        // No text, as a preference with no stored value and no default gets, shows the default.
        ((EditTextPreference) ssh.findPreference("sshPass")).setText(null);
        ((EditTextPreference) ssh.findPreference("sshPortaLocal")).setText(null);
        // Password and port fall back differently: "Not set" for the password, the default port
        // 1080 for the local port.
        assertEquals("Not set", ssh.findPreference("sshPass").getSummary().toString());
        assertEquals("1080", ssh.findPreference("sshPortaLocal").getSummary().toString());
    }

    @Test
    public void protectedConfigLocksLoginFieldsAndConnectionLocksTheScreen() {
        SharedPreferences secure = new AppSettings(startMain()).getSecurePreferences();
        // commit() writes synchronously, so the flag is stored before the screen below is set up.
        secure.edit().putBoolean("protegerConfig", true).commit();
        Intent open = new Intent(ConfigGeralActivity.sshAction);
        PreferenceFragmentCompat ssh = fragment(Robolectric.buildActivity(ConfigGeralActivity.class, open).setup());
        String[] keys = {"sshServer", "sshPort", "sshUser", "sshPass", "sshPortaLocal"};
        // The four login fields lock and show "Blocked"; the local SOCKS port stays editable.
        assertArrayEquals(new boolean[]{false, false, false, false, true}, enabled(ssh, keys));
        assertEquals("Blocked", ssh.findPreference("sshUser").getSummary().toString());

        secure.edit().putBoolean("inputPassword", true).commit();
        // A new screen is built so that it is set up with inputPassword already stored; with it,
        // user and password become editable again.
        ssh = fragment(Robolectric.buildActivity(ConfigGeralActivity.class, open).setup());
        assertArrayEquals(new boolean[]{false, false, true, true, true}, enabled(ssh, keys));

        assertTrue(ssh.getPreferenceScreen().isEnabled());
        VpnManager.updateState("CONECTADO", "", 0, ConnectionLevel.LEVEL_CONNECTED);
        idle();
        // A connection disables the whole preference screen, not only its fields.
        assertFalse(ssh.getPreferenceScreen().isEnabled());
    }

    @Test
    public void encryptionRoundTripKeySizeCheckAndLanguage() {
        SharedPreferences secure = new AppSettings(startMain()).getSecurePreferences();
        secure.edit().putString("sshUser", "user").commit();
        assertEquals("user", secure.getString("sshUser", null));
        // A key that was never stored gives the caller's default.
        assertEquals("fallback", secure.getString("missing", "fallback"));

        // The test only requires that these arguments be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new DerivationParams("pw".toCharArray(), 100, 10, 8, DigestAlgorithm.SHA1, CipherAlgorithm.AES));

        new AppSettings(startMain()).getPrefs().edit().putString("idioma", "pt").commit();
        ConfigGeralActivity screen = Robolectric.buildActivity(ConfigGeralActivity.class).setup().get();
        // A ConfigGeralActivity started after "idioma" is stored uses that language for its
        // resources.
        assertEquals("pt", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
