// Stand-in for the Google Mobile Ads SDK entry point (the real SDK is not served here). It starts
// nothing and reaches no network: initialisation completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    /** Calls the listener once, before returning. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The SDK reports completion later on the main thread, not inside this call.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
