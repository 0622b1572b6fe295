// Stand-in for Google Mobile Ads (not served here): no ad network; loads report no fill unless a test sets a fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    static boolean fill;

    /** Only a test calls this: whether the following loads are filled. */
    public static void setFill(boolean filled) {
        fill = filled;
    }

    /**
     * Calls the listener before returning, unlike Google's, which completes asynchronously.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }

    /** Hands the ad to the callback when loads are filled, else a no-fill error. */
    public static <AdT> void deliver(AdT ad, AdLoadCallback<AdT> callback) {
        if (fill)
            callback.onAdLoaded(ad);
        else
            callback.onAdFailedToLoad(new LoadAdError());
    }
}
