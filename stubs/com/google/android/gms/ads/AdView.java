// Stand-in for Google Mobile Ads (not served here): no ad network; loads report no fill unless a test sets a fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/** A banner: shows a plain "Ad" box of its size once a load is filled. */
public class AdView extends TextView {
    private AdSize size;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    /**
     * The unit id is ignored here. Google's AdView throws on loadAd without one.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        if (MobileAds.fill) {
            float density = getResources().getDisplayMetrics().density;
            setMinimumWidth((int) (size.width * density));
            setMinimumHeight((int) (size.height * density));
            setBackgroundColor(Color.LTGRAY);
            setTextColor(Color.BLACK);
            setText("Ad");
        }
    }
}
