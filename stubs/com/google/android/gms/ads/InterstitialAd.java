// Stand-in for Google Mobile Ads (not served on Maven Central): ads never load here.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. Loading always ends in onAdFailedToLoad with ERROR_CODE_NO_FILL, so the ad is
 * never loaded and never shown.
 */
public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adListener != null) {
            // The listener is called at once here, while the SDK calls back later.
            adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        throw new IllegalStateException("No ad is loaded for " + adUnitId);
    }
}
