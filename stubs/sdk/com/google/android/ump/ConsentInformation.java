// Stand-in for the User Messaging Platform (consent) SDK type (the real SDK is not served here).
// It answers that no consent form and no privacy options are required.
package com.google.android.ump;

import android.app.Activity;

/**
 * Lacks canRequestAds, getConsentStatus and reset, which the SDK's interface declares.
 */
public interface ConsentInformation {

    enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener);

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();
}
