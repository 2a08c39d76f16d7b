// Stand-in for the Google Mobile Ads SDK type (the real SDK is not served here). A request carries
// nothing, since no ad is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
