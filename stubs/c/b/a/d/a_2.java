// Stand-in for the guided-tour library (not served here), under the names its callers use.
package c.b.a.d;

/** How a tour step is dismissed: outside = a tap outside the target view. */
public enum a_2 {
    outside
}
