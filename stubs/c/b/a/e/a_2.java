// Stand-in for the guided-tour library (not served here), under the names its callers use.
package c.b.a.e;

import android.view.View;

/** Told when a tour step is dismissed, with the step's target view. */
public interface a_2 {
    void a(View view);
}
