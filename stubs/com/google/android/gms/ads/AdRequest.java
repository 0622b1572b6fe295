// Stand-in for Google Mobile Ads (not served here): no ad network; loads report no fill unless a test sets a fill.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
