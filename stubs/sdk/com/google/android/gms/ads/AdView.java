// Stand-in for the Google Mobile Ads SDK banner view (the real SDK is not served here). It is a
// plain empty view: it loads nothing, shows nothing and never pays. It only takes the room of its
// AdSize, so the rows that hold it lay out as they would with an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        // This can be called again here, but the SDK throws IllegalStateException once a size is
        // already set.
        this.adSize = adSize;
        requestLayout();
    }

    /** Kept nowhere: no ad unit is ever asked for. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Loads nothing: there is no ad service behind the stand-in. */
    public void loadAd(AdRequest adRequest) {
    }

    /** Releases nothing: the stand-in holds no ad work. */
    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(
                resolveSize(Math.round(adSize.widthDp * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.heightDp * density), heightMeasureSpec));
    }
}
