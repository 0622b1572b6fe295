// Stand-in for Google Mobile Ads (not served here): no ad network; loads report no fill unless a test sets a fill.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        MobileAds.deliver(new InterstitialAd(), callback);
    }

    /**
     * Shows a toast, not a full-screen ad.
     */
    public void show(Activity activity) {
        Toast.makeText(activity, "Interstitial ad", Toast.LENGTH_SHORT).show();
    }
}
