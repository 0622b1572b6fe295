// Stand-in for the guided-tour library ShowCaseView (served only from JitPack, not here): the members its caller uses.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener;

/**
 * One tour step: a dimmed overlay over the activity with a frame around the target view and the
 * step's title and text below it; dismissed as its dismiss type says.
 */
public class GuideView {

    private final Builder builder;
    private FrameLayout overlay;

    private GuideView(Builder builder) {
        this.builder = builder;
    }

    /** Shows the step. */
    public void show() {
        Activity activity = builder.activity;
        View target = builder.target;
        int[] at = new int[2];
        target.getLocationInWindow(at);
        final Rect frame = new Rect(at[0], at[1], at[0] + target.getWidth(), at[1] + target.getHeight());

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xB0000000);
        View highlight = new View(activity);
        highlight.setBackgroundColor(0x60FFFFFF);
        overlay.addView(highlight, new FrameLayout.LayoutParams(frame.width(), frame.height()));
        highlight.setX(frame.left);
        highlight.setY(frame.top);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(24, 16, 24, 16);
        TextView title = new TextView(activity);
        title.setText(builder.title);
        title.setTextColor(Color.BLACK);
        title.setTextSize(18);
        TextView text = new TextView(activity);
        text.setText(builder.text);
        text.setTextColor(Color.DKGRAY);
        card.addView(title);
        card.addView(text);
        overlay.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.setY(frame.bottom);

        overlay.setOnTouchListener((v, event) -> {
            // Only the outside dismiss type ever dismisses in this stub; a tap under any other
            // type is swallowed, unlike the library, where types such as anywhere and targetView
            // also dismiss the step.
            if (event.getAction() == MotionEvent.ACTION_UP && builder.dismissType == DismissType.outside
                    && !frame.contains((int) event.getX(), (int) event.getY()))
                dismiss();
            return true;
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        if (builder.listener != null)
            builder.listener.onDismiss(builder.target);
    }

    /** Builds a step. */
    public static class Builder {
        private final Activity activity;
        private String title;
        private String text;
        private View target;
        private DismissType dismissType;
        private GuideListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTargetView(View target) {
            this.target = target;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public Builder setGuideListener(GuideListener listener) {
            this.listener = listener;
            return this;
        }

        public GuideView build() {
            return new GuideView(this);
        }
    }
}
