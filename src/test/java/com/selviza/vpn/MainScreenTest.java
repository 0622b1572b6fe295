/*
 * Robolectric tests of MainActivity's main screen. They cover first-run config storage, the server
 * and tweak pickers and their filters, and the custom server and tweak dialogs. They also cover
 * the VIP switch, the log panel, theme toggling, the crash screen, and ad behaviour around a
 * connection. Tests drive the screen through clicks, tapRow on the picker lists and
 * package-visible activity methods such as applyServerSelection and saveConnectionSettings. They
 * read results back from the shared preferences and from AppSettings.
 */
package com.selviza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belnono.ssh.config.AppSettings;
import com.belnono.ssh.status.ConnectionLevel;
import com.belnono.ssh.status.VpnManager;
import com.google.android.gms.ads.MobileAds;
import com.selviza.vpn.activities.ExceptionActivity;
import com.selviza.vpn.storage.DbHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public class MainScreenTest extends AppTestBase {

    /** The traffic Timer threads still running, besides the given ones. */
    private static long trafficTimers(Set<Thread> besides) throws InterruptedException {
        // The pause gives cancelled timers time to end their threads before counting.
        // java.util.Timer names its threads "Timer-" plus a number, which the name filter matches.
        Thread.sleep(200);
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !besides.contains(t)).count();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void firstRunStoresBothConfigsThenOffersTelegram() {
        MainActivity activity = startMain();
        DbHelper store = new DbHelper(activity);
        // On first start both bundled configs are stored, the free one as the default row and the
        // VIP one under id "2", each at version 1.0, and firstStart is cleared.
        assertTrue(store.readDefaultValue().contains("\"Philippines 1\""));
        assertTrue(store.readValueById("2").contains("\"VIP Philippines\""));
        assertEquals("1.0", prefs.getString("ConfigVersion", null));
        assertEquals("1.0", prefs.getString("VIPConfigVersion", null));
        assertFalse(prefs.getBoolean("firstStart", true));

        // Advancing the main looper's clock by two seconds runs the delayed channel prompt, whose
        // confirm button opens a view intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog telegram = dialog();
        assertEquals("Telegram", text(telegram.findViewById(R.id.title)));
        clickIn(telegram, R.id.positiveBtn);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/samplechannel", view.getDataString());
    }

    @Test
    public void serverPickerFillsConnectionPrefsAndHeader() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.serverListLayout).performClick();
        idle();
        // Row 3 is Malaysia 1. Picking it copies its host into both SSHHost and ProxyIP and shows
        // its name in the header.
        tapRow(3);
        assertEquals(3, prefs.getInt("ServerPos", 0));
        assertEquals("198.51.100.20", prefs.getString("SSHHost", null));
        assertEquals("198.51.100.20", prefs.getString("ProxyIP", null));
        assertEquals("belnono", prefs.getString("user", null));
        assertEquals("Malaysia 1", text(activity.findViewById(R.id.imageNameSpinner)));

        activity.findViewById(R.id.serverListLayout).performClick();
        idle();
        // Row 1 is Custom Setup, which makes the server_edit button visible for the custom server
        // dialog.
        tapRow(1);
        assertEquals("Custom Setup", text(activity.findViewById(R.id.imageNameSpinner)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_edit).getVisibility());

        // Random shows "Random" and, over many draws, reaches every server of the config, its
        // proxy address following the host.
        Set<String> hosts = new HashSet<>();
        // Sixty draws over three servers miss a given one with chance (2/3)^60, about 2.7e-11 if
        // draws are uniform. That is under 1e-10 for any of the three, so the set check is
        // effectively deterministic.
        for (int i = 0; i < 60; i++) {
            activity.applyServerSelection(0);
            hosts.add(prefs.getString("SSHHost", null));
            assertEquals(prefs.getString("SSHHost", null), prefs.getString("ProxyIP", null));
        }
        assertEquals(Set.of("192.0.2.10", "198.51.100.20", "203.0.113.30"), hosts);
        assertEquals("Random", text(activity.findViewById(R.id.imageNameSpinner)));
        assertEquals(View.GONE, activity.findViewById(R.id.server_edit).getVisibility());
    }

    @Test
    public void tweakPickerListsTheSavedCountrysTweaksAndAppliesOne() {
        // Preferences are written before startMain so the activity reads them when it builds the
        // tweak picker.
        prefs.edit().putBoolean("showall", false).putString("Country", "my").commit();
        MainActivity activity = startMain();
        activity.findViewById(R.id.tweakListLayout).performClick();
        idle();
        RecyclerView list = find(dialog().getWindow().getDecorView(), RecyclerView.class);
        // Direct Internet, Custom Setup, the one "my" tweak and the one for every country.
        assertEquals(4, list.getAdapter().getItemCount());
        // Row 3 here is the every-country tweak Any Network SSL, which sets isSSL and stores a
        // host name as its payload.
        tapRow(3);
        assertEquals("Any Network SSL", prefs.getString("TweakName", null));
        assertTrue(prefs.getBoolean("isSSL", false));
        assertEquals("www.example.net", prefs.getString("Payload", null));
        assertEquals("Any Network SSL", text(activity.findViewById(R.id.imageNameTweak)));

        // Position 0 is Direct Internet, which sets isDirect and clears the isSSL left by the
        // previous pick.
        activity.applyTweakSelection(0);
        assertEquals("Direct Internet", text(activity.findViewById(R.id.imageNameTweak)));
        assertTrue(prefs.getBoolean("isDirect", false));
        assertFalse(prefs.getBoolean("isSSL", true));
    }

    @Test
    public void tweakFiltersFollowCountryAndConsecutiveFlagRule() throws Exception {
        MainActivity activity = startMain();
        // filterUniqueCountries drops a flag equal to the one just before it and drops the
        // every-country flag. It keeps the later PH that follows my, so three entries remain.
        JSONArray tweaks = new JSONArray("[{\"Flag\":\"PH\"},{\"Flag\":\"PH\"},{\"Flag\":\"my\"},{\"Flag\":\"belnono\"},{\"Flag\":\"PH\"}]");
        JSONArray countries = activity.filterUniqueCountries(tweaks);
        assertEquals("[{\"Flag\":\"PH\"},{\"Flag\":\"my\"},{\"Flag\":\"PH\"}]", countries.toString());

        // Country matching ignores case: with "ph", the three PH tweaks and the every-country one
        // are visible, 4 of 5.
        prefs.edit().putBoolean("showall", false).putString("Country", "ph").commit();
        assertEquals(4, activity.filterVisibleTweaks(tweaks).length());
        prefs.edit().putString("Country", "my").commit();
        assertEquals("[{\"Flag\":\"my\"},{\"Flag\":\"belnono\"}]", activity.filterVisibleTweaks(tweaks).toString());
        prefs.edit().putBoolean("showall", true).commit();
        assertEquals(5, activity.filterVisibleTweaks(tweaks).length());
    }

    @Test
    public void customServerDialogSavesItsFields() {
        // ServerPos 1 selects Custom Setup at start, so server_edit is already visible without a
        // pick.
        prefs.edit().putInt("ServerPos", 1).commit();
        MainActivity activity = startMain();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.server_edit).getVisibility());
        activity.findViewById(R.id.server_edit).performClick();
        idle();
        Dialog custom = dialog();
        ((EditText) custom.findViewById(R.id.edHost)).setText("127.0.0.1");
        // Typing the host mirrors the same text into the proxy field.
        assertEquals("127.0.0.1", text(custom.findViewById(R.id.edProxyIP)));
        ((EditText) custom.findViewById(R.id.edUser)).setText("tester");
        ((EditText) custom.findViewById(R.id.edPass)).setText("");
        clickIn(custom, R.id.positiveBtn);
        assertFalse(custom.isShowing());
        assertEquals("127.0.0.1", prefs.getString("edHost", null));
        assertEquals("127.0.0.1", prefs.getString("edProxyIP", null));
        assertEquals("tester", prefs.getString("edUser", null));
        assertEquals("", prefs.getString("edPass", null));
        // Fields the test leaves alone are saved with the values the dialog showed, here 22 and
        // 555.
        assertEquals("22", prefs.getString("edSSH", null));
        assertEquals("555", prefs.getString("edDropbear", null));

        // applyCustomServer copies the ed-prefixed values into the keys used at connect, such as
        // SSHHost and user.
        activity.applyCustomServer();
        assertEquals("127.0.0.1", prefs.getString("SSHHost", null));
        assertEquals("tester", prefs.getString("user", null));
    }

    @Test
    public void customTweakDialogSavesModeAndGeneratedPayload() {
        // TweakPos 1 selects the custom tweak, so tweak_edit opens its dialog.
        prefs.edit().putInt("TweakPos", 1).commit();
        MainActivity activity = startMain();
        activity.findViewById(R.id.tweak_edit).performClick();
        idle();
        Dialog custom = dialog();
        ((RadioGroup) custom.findViewById(R.id.mode_type)).check(R.id.http);
        // gen_icon opens the payload generator, whose spinner keeps its first method, CONNECT, so
        // only the host is typed.
        custom.findViewById(R.id.gen_icon).performClick();
        idle();
        AlertDialog generator = (AlertDialog) dialog();
        find(generator.getWindow().getDecorView(), EditText.class).setText("m.example.com");
        generator.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String payload = "CONNECT [host_port] [protocol][crlf]Host: m.example.com[crlf][crlf]";
        assertEquals(payload, text(custom.findViewById(R.id.payload)));
        clickIn(custom, R.id.positiveBtn);
        // The HTTP radio button is saved as TunMode 2 and the generated text as CPayload.
        assertEquals(2, prefs.getInt("TunMode", -1));
        assertEquals(payload, prefs.getString("CPayload", null));

        // At connect the HTTP mode becomes a proxied tunnel with this payload.
        activity.applyCustomServer();
        activity.saveConnectionSettings();
        AppSettings settings = new AppSettings(activity);
        // saveConnectionSettings writes into AppSettings' preferences, where tunnelType 2 and
        // proxyPayload carry the mode and payload.
        assertEquals(2, settings.getPrefs().getInt("tunnelType", 0));
        assertEquals(payload, settings.getPrefs().getString("proxyPayload", null));
    }

    @Test
    public void vipSwitchResetsPositionsAndRebuildsFromVipConfig() throws Exception {
        // A saved server position of 3 must be reset to 0 by switching to VIP.
        prefs.edit().putInt("ServerPos", 3).commit();
        MainActivity activity = startMain();
        activity.findViewById(R.id.vip_user).performClick();
        idle();
        assertTrue(prefs.getBoolean("use_vip", false));
        assertEquals(0, prefs.getInt("ServerPos", -1));
        assertEquals(0, prefs.getInt("TweakPos", -1));
        // The switch also starts an update check, which with the local test URLs ends in the
        // no-update toast.
        waitFor(() -> "No updates available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No updates available", ShadowToast.getTextOfLatestToast());

        MainActivity vip = startMain();
        // The screen started after the switch hides the ad banner and lists VIP servers, where row
        // 2 is VIP Philippines.
        assertEquals(View.GONE, vip.findViewById(R.id.adView).getVisibility());
        vip.findViewById(R.id.serverListLayout).performClick();
        idle();
        tapRow(2);
        assertEquals("VIP Philippines", prefs.getString("SSHName", null));
    }

    @Test
    public void logPanelShowsEntriesWithTimeAndFiltersDebug() {
        MainActivity activity = startMain();
        RecyclerView log = activity.findViewById(R.id.recyclerLog);
        RecyclerView.Adapter adapter = log.getAdapter();
        // The adapter already holds startup lines, so growth is measured against before.
        int before = adapter.getItemCount();
        VpnManager.logInfo("tunnel line");
        VpnManager.logDebug("debug line");
        idle();
        // Only the info line is added, because debug lines are filtered while modoDebug is off.
        assertEquals(before + 1, adapter.getItemCount());
        RecyclerView.ViewHolder row = adapter.createViewHolder(log, 0);
        adapter.bindViewHolder(row, before);
        String line = text(row.itemView);
        // The bound row puts a time before the message, so the text must be more than three
        // characters longer than the message alone.
        assertTrue(line, line.endsWith("tunnel line") && line.length() > "tunnel line".length() + 3);

        // A fresh MainActivity is started after modoDebug is set, and its log accepts debug lines.
        new AppSettings(activity).getPrefs().edit().putBoolean("modoDebug", true).commit();
        RecyclerView.Adapter debug = ((RecyclerView) startMain().findViewById(R.id.recyclerLog)).getAdapter();
        int withDebug = debug.getItemCount();
        VpnManager.logDebug("another debug line");
        idle();
        assertEquals(withDebug + 1, debug.getItemCount());

        // A thousand more lines must leave the list at no more than 1000 entries.
        for (int i = 0; i < 1000; i++)
            VpnManager.logInfo("line " + i);
        idle();
        assertTrue(debug.getItemCount() <= 1000);
    }

    @Test
    public void themeToggleSwitchesDayAndNightEverywhere() {
        MainActivity activity = startMain();
        // Tapping theme stores "on" in AppSettings and switches the process-wide night mode.
        activity.findViewById(R.id.theme).performClick();
        idle();
        assertEquals("on", new AppSettings(activity).getTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // An activity started at night shows the sun icon and gives dialog cards the night
        // background colour.
        MainActivity night = startMain();
        ImageView icon = night.findViewById(R.id.theme);
        assertEquals(R.drawable.sun, shadowOf(icon.getDrawable()).getCreatedFromResId());
        night.showExitDialog();
        CardView card = dialog().findViewById(R.id.background);
        assertEquals(0xff021b3a, card.getCardBackgroundColor().getDefaultColor());

        // Toggling back stores "off", restores day mode, and a new activity shows the moon icon.
        night.findViewById(R.id.theme).performClick();
        idle();
        assertEquals("off", new AppSettings(activity).getTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(R.drawable.moon, shadowOf(((ImageView) startMain().findViewById(R.id.theme)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void crashShowsItsStackTraceOnTheCrashScreen() {
        startMain();
        // Calling the default handler directly plays out an uncaught crash without throwing
        // anything in the test.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // CrashHandler starts the activity from the application context, so the intent is recorded
        // on the application, not the activity.
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue(crash.getStringExtra("error").startsWith("java.lang.IllegalStateException: boom"));
        // Building ExceptionActivity from the recorded intent checks that the trace reaches its
        // text view.
        ExceptionActivity screen = Robolectric.buildActivity(ExceptionActivity.class, crash).setup().get();
        assertTrue(text(find(screen.getWindow().getDecorView().findViewById(android.R.id.content), TextView.class)).contains("boom"));
    }

    @Test
    public void adsLoadNoFillUnlessFilledThenShowOncePerConnection() throws InterruptedException {
        // Threads alive before this test are remembered, so trafficTimers counts only those
        // started here.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        startMain();
        VpnManager.setRunning(true);
        VpnManager.updateState("CONECTADO", "", 0, ConnectionLevel.LEVEL_CONNECTED);
        idle();
        // Without fill, connecting shows no thank-you toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        pauseStarted();
        MobileAds.setFill(true);
        try {
            MainActivity filled = startMain();
            VpnManager.updateState("CONECTADO", "", 0, ConnectionLevel.LEVEL_CONNECTED);
            idle();
            // The first connected update shows the thank-you toast once; a repeated update adds no
            // toast and leaves exactly one traffic timer.
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals("Thanks for support \ud83d\udc96", ShadowToast.getTextOfLatestToast());
            VpnManager.updateState("CONECTADO", "", 0, ConnectionLevel.LEVEL_CONNECTED);
            idle();
            assertEquals(1, ShadowToast.shownToastCount());
            assertEquals(1, trafficTimers(earlier));

            // Tapping connect while running shows the interstitial, and pausing the activity then
            // ends its traffic timer.
            filled.findViewById(R.id.relConnect).performClick();
            idle();
            assertEquals("Interstitial ad", ShadowToast.getTextOfLatestToast());
            pauseStarted();
            assertEquals(0, trafficTimers(earlier));
        } finally {
            MobileAds.setFill(false);
        }
    }
}
