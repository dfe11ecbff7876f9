/*
 * Receives, on ADLoader's background thread, whether an interstitial was shown.
 */
package space.cleaner.junk.cleaner.admob;

public interface IADLoadingListener {
    void onInterstitialPresented(boolean isPresented);
}
