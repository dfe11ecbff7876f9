// Stand-in for Google Mobile Ads (not served on Maven Central): ads never load here.
package com.google.android.gms.ads.formats;

/**
 * A loaded native ad; with this stand-in none is ever loaded.
 */
public abstract class UnifiedNativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
