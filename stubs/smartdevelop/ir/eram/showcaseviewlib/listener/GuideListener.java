// Stand-in for the guided-tour library ShowCaseView (served only from JitPack, not here).
package smartdevelop.ir.eram.showcaseviewlib.listener;

import android.view.View;

/** Told when a tour step is dismissed, with the step's target view. */
public interface GuideListener {
    void onDismiss(View view);
}
