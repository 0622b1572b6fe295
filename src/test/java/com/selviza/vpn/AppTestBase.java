package com.selviza.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belnono.ssh.status.ConnectionLevel;
import com.belnono.ssh.status.VpnManager;
import com.selviza.vpn.util.ServerUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the app's tests: start MainActivity as the launcher does, let the main looper
 * run, find views in dialogs and tap list rows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected SharedPreferences prefs;

    @Before
    public void resetCore() {
        // VpnManager state is static and outlives a test, so each test starts stopped and
        // disconnected.
        VpnManager.setRunning(false);
        VpnManager.updateState("NOPROCESS", "", 0, ConnectionLevel.LEVEL_NOTCONNECTED);
        // No test reaches the real config server.
        ServerUrls.freeUrl = ServerUrls.vipUrl = "http://127.0.0.1:9/";
        // The tests read what the app saves through this preferences file.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("belnono", 0);
    }

    private final List<ActivityController<?>> started = new ArrayList<>();

    protected MainActivity startMain() {
        // setup() runs create, start and resume; the idle then runs the work they posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Pauses the activities started so far, as leaving them would, so they stop listening. */
    @After
    public void pauseStarted() {
        for (ActivityController<?> controller : started)
            controller.pause();
        started.clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work included), 10 s at most. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s cap. The condition is checked before each round, so
        // one that already holds costs no sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Runs anything posted after the condition held; a timeout ends here too, and the caller's
        // assert reports it.
        idle();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void clickIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Depth-first, the root included. Returns the first match, or null.
     */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps the row at the position in the latest dialog's list, as a finger would. */
    protected static void tapRow(int position) {
        RecyclerView list = find(dialog().getWindow().getDecorView(), RecyclerView.class);
        // The rows are laid out by hand so that findViewHolderForAdapterPosition finds them.
        // AT_MOST 4000 leaves height for every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // 5 px in from the row's left edge, at its vertical middle.
        float x = row.getLeft() + 5, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one point make a single tap for the GestureDetector.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
