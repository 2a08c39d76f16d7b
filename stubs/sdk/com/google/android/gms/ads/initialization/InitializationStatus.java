// Stand-in for the Google Mobile Ads SDK type (the real SDK is not served here). The app reads
// nothing from it, so it has no members.
package com.google.android.gms.ads.initialization;

/**
 * The SDK's interface also declares getAdapterStatusMap.
 */
public interface InitializationStatus {
}
