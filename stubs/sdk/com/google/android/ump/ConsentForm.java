// Stand-in for the User Messaging Platform (consent) SDK type (the real SDK is not served here).
// No form is ever shown; only the dismissal callback the app passes is kept.
package com.google.android.ump;

/**
 * Declares no show method, unlike the SDK's form.
 */
public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** error is null when the form closed, or was not needed, without a fault. */
        void onConsentFormDismissed(FormError error);
    }
}
