/*
 * Starts the app through the launcher intent that the package manager resolves and prints the
 * visible texts of the main screen. It prints the rows of two private MainActivity lists, read by
 * reflection, then renders the window's decor view into a PNG. It uses MainActivity members, so it
 * assumes the launcher resolves to MainActivity.
 */
package com.selviza.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * The start (not part of the test run): launches the app as a phone would, from its launcher
 * intent, prints what the main screen shows and writes a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        belnonoApplication app = (belnonoApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launcher entry, not from a fixed name.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Runs pending main-looper work so the texts below show what the screen posted after
        // setup.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Status: " + text(activity, R.id.vpn_status));
        System.out.println("Server: " + text(activity, R.id.imageNameSpinner));
        System.out.println("Tweak:  " + text(activity, R.id.imageNameTweak));
        // Newlines in the traffic texts become spaces so each counter prints on one line.
        System.out.println("Traffic: " + text(activity, R.id.bytesIn).replace('\n', ' ') + ", " + text(activity, R.id.bytesOut).replace('\n', ' '));
        for (String list : new String[]{"serverItems", "tweakItems"}) {
            Field field = MainActivity.class.getDeclaredField(list);
            field.setAccessible(true);
            // Each row is taken as a Map; only its "COUNTRY" entry is printed, joined by ", ", so
            // rows with "BR" and "US" print "serverItems (2): BR, US".
            List<?> rows = (List<?>) field.get(activity);
            StringBuilder names = new StringBuilder();
            for (Object row : rows)
                names.append(names.length() == 0 ? "" : ", ").append(((Map<?, ?>) row).get("COUNTRY"));
            System.out.println(list + " (" + rows.size() + "): " + names);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode declared on
        // the class is what makes the drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and opening it fails with
        // FileNotFoundException if target does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
