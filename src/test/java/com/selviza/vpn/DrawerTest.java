/*
 * Robolectric tests for the navigation drawer's entries. Each test starts MainActivity, fires one
 * drawer item through pick, and drives the dialog that opens through its button ids. It then
 * checks saved preferences, toasts, started activities or files. The update test serves a config
 * from an in-process HTTP server on a free local port and points the free config URL at it, so the
 * update check fetches a body the test controls.
 */
package com.selviza.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnono.ssh.status.VpnManager;
import com.google.android.material.navigation.NavigationView;
import com.selviza.vpn.activities.ConfigGeralActivity;
import com.selviza.vpn.storage.DbHelper;
import com.selviza.vpn.util.ServerUrls;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class DrawerTest extends AppTestBase {

    /**
     * Fires the menu item as a tap in the drawer would, without opening the drawer. It then idles
     * so the dialog it opens is showing before dialog() reads it.
     */
    private static void pick(MainActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.drawerNavigationView)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void countryDialogSaveFiltersTweaksAndSkipShowsAll() {
        MainActivity activity = startMain();
        pick(activity, R.id.country);
        Dialog countries = dialog();
        Spinner spinner = countries.findViewById(R.id.countrySpinner);
        // ph, my, th: the flag for every country is left out.
        assertEquals(3, spinner.getAdapter().getCount());
        // Calls the selection listener directly so the choice is recorded before Save is clicked;
        // position 2 is the third of ph, my, th.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 2, 2);
        clickIn(countries, R.id.positiveBtn);
        assertEquals("th", prefs.getString("Country", null));
        assertEquals(2, prefs.getInt("CountrySpin", 0));
        // Saving a country turns show-all off and resets the tweak name to the first entry, Direct
        // Internet.
        assertFalse(prefs.getBoolean("showall", true));
        assertEquals("Direct Internet", prefs.getString("TweakName", null));

        // A fresh MainActivity reopens the dialog, so Skip is tested on its own; Skip turns
        // show-all back on.
        MainActivity again = startMain();
        pick(again, R.id.country);
        clickIn(dialog(), R.id.negativeBtn);
        assertTrue(prefs.getBoolean("showall", false));

        VpnManager.setRunning(true);
        pick(startMain(), R.id.country);
        assertEquals("Service is Running !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpGuideWalksAllEightTourSteps() {
        MainActivity activity = startMain();
        pick(activity, R.id.helps);
        Dialog help = dialog();
        assertEquals("Helps", text(help, R.id.title));
        // Tour steps are drawn as overlays added to the decor view, so any child beyond the
        // screen's own count is a step still showing.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int screenViews = decor.getChildCount();
        clickIn(help, R.id.positiveBtn);
        List<String> steps = new ArrayList<>();
        // Each pass reads the newest overlay's title from the first text view of its second child.
        // It then taps near the decor's bottom-left corner, outside the step's target, to advance.
        // The loop ends when no overlay remains.
        while (decor.getChildCount() > screenViews) {
            ViewGroup overlay = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
            steps.add(((TextView) ((LinearLayout) overlay.getChildAt(1)).getChildAt(0)).getText().toString());
            long now = SystemClock.uptimeMillis();
            if (steps.size() == 8) {
                // A tap on the step's target keeps the step; only one outside it dismisses.
                int[] at = new int[2];
                // The tap point one pixel inside relConnect's top-left corner is in window
                // coordinates, the same space the overlay receives.
                activity.findViewById(R.id.relConnect).getLocationInWindow(at);
                overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
                assertEquals(overlay, decor.getChildAt(decor.getChildCount() - 1));
            }
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, decor.getHeight() - 1, 0));
            idle();
        }
        assertEquals(List.of("Server Spinner", "Payload Spinner", "Connection Status", "Uploaded Data", "Downloaded Data",
                "Menu", "Theme", "Connect Button"), steps);
    }

    @Test
    public void notificationsClearCacheSettingsLoginAndExit() throws Exception {
        // The stored notification text is what the dialog shows first, followed by a blank line,
        // and this dialog hides its second button.
        prefs.edit().putString("Notification", "Servers renewed").commit();
        MainActivity activity = startMain();
        pick(activity, R.id.notifications);
        assertTrue(text(dialog(), R.id.message).startsWith("Servers renewed\n\n"));
        assertEquals(View.GONE, dialog().findViewById(R.id.negativeBtn).getVisibility());
        clickIn(dialog(), R.id.positiveBtn);

        // An empty file in the cache directory shows whether the clear-cache entry deletes the
        // directory's contents.
        File cached = new File(activity.getCacheDir(), "old.tmp");
        assertTrue(cached.createNewFile());
        pick(activity, R.id.notsmooth);
        clickIn(dialog(), R.id.positiveBtn);
        assertFalse(cached.exists());
        assertEquals("Success !", ShadowToast.getTextOfLatestToast());

        pick(activity, R.id.settings);
        assertEquals(ConfigGeralActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        pick(activity, R.id.vip_login);
        Dialog login = dialog();
        ((EditText) login.findViewById(R.id.user)).setText("vip");
        ((EditText) login.findViewById(R.id.pass)).setText("secret");
        clickIn(login, R.id.positiveBtn);
        assertEquals("vip", prefs.getString("vip_user", null));
        assertEquals("secret", prefs.getString("vip_pass", null));

        pick(activity, R.id.exit);
        clickIn(dialog(), R.id.positiveBtn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateCheckStoresANewerConfigAndIgnoresAnOlderOne() throws Exception {
        String[] served = new String[1];
        // Port 0 lets the system pick a free port, which is read back through getAddress. The
        // handler answers every path with status 200 and the current body. Base64 text is ASCII,
        // so ISO-8859-1 gives its exact bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served[0].getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Only the free URL is redirected here; the test's base setup already sent both URLs
            // to a local address before each test.
            ServerUrls.freeUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/free.txt";
            String newer = "{\"Version\":\"2.0\",\"Message\":\"New servers\",\"Servers\":[{\"Name\":\"Fresh 1\",\"Flag\":\"ph\","
                    + "\"SSHHost\":\"192.0.2.99\",\"SSHPort\":\"22\",\"DropBear\":\"555\",\"SSLPort\":\"443\",\"ProxyPort\":\"8080\"}],\"Tweaks\":[]}";
            // Served as Base64 over several lines, as the config server does.
            served[0] = Base64.getMimeEncoder().encodeToString(newer.getBytes(StandardCharsets.UTF_8));
            MainActivity activity = startMain();
            pick(activity, R.id.update);
            // The check runs in the background, so waitFor keeps idling the main looper until the
            // update dialog's title appears.
            waitFor(() -> dialog() != null && dialog().findViewById(R.id.title) != null
                    && text(dialog(), R.id.title).equals("Config Update !!"));
            assertTrue(text(dialog(), R.id.message).startsWith("New servers"));
            clickIn(dialog(), R.id.positiveBtn);
            // Accepting stores the decoded JSON unchanged as the default config and records its
            // version and message.
            assertEquals(newer, new DbHelper(activity).readDefaultValue());
            assertEquals("2.0", prefs.getString("ConfigVersion", null));
            assertEquals("New servers", prefs.getString("Notification", null));

            ShadowToast.reset();
            // The second body is single-line Base64 with version 1.5, below the stored 2.0. The
            // check must therefore report no update and keep 2.0.
            served[0] = Base64.getEncoder().encodeToString(newer.replace("2.0", "1.5").getBytes(StandardCharsets.UTF_8));
            pick(startMain(), R.id.update);
            waitFor(() -> "No updates available".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("No updates available", ShadowToast.getTextOfLatestToast());
            assertEquals("2.0", prefs.getString("ConfigVersion", null));
        } finally {
            server.stop(0);
        }
    }
}
