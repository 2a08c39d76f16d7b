// Stand-in for the Google Mobile Ads SDK type (the real SDK is not served here). A size in dp,
// which the stand-in AdView uses to lay out its empty space.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /** Standard 320x50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);
    /** Standard 300x250 rectangle. */
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    /** Height in dp given to the stand-in's adaptive banner, whatever its width. */
    private static final int ADAPTIVE_BANNER_HEIGHT = 50;

    final int widthDp;
    final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /** A banner as wide as widthDp. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        // Height is fixed at 50 dp here, while the SDK derives the adaptive height from the
        // device's screen.
        return new AdSize(widthDp, ADAPTIVE_BANNER_HEIGHT);
    }
}
