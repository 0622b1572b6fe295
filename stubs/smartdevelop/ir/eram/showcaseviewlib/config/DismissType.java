// Stand-in for the guided-tour library ShowCaseView (served only from JitPack, not here).
package smartdevelop.ir.eram.showcaseviewlib.config;

/** How a tour step is dismissed: outside = a tap outside the target view. */
public enum DismissType {
    outside
}
