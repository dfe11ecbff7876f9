/*
 * Loads and shows AdMob interstitial and native ads for one activity and one ad unit.
 * preloadInterstitial starts a load whose listener releases adLoadingSemaphore on success or
 * failure. showInterstitial waits for that permit on a background thread, shows the ad on the UI
 * thread, then blocks on adShowingSemaphore until the close callback or the no-show path releases
 * it, and finally tells the caller whether an ad appeared.
 */
package space.cleaner.junk.cleaner.admob;

import android.app.Activity;
import android.os.SystemClock;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;

public class ADLoader {
    /**
     * Both semaphores start with no permits, so acquiring blocks until a listener callback or the
     * show path releases one.
     */
    private final Semaphore adLoadingSemaphore = new Semaphore(0);
    private final Semaphore adShowingSemaphore = new Semaphore(0);
    private final ADMobID adUnitID;
    private final Activity context;

    /**
     * Releases the loading permit on both load success and failure, so a waiting showInterstitial
     * goes on either way.
     */
    private final AdListener interstitialADLoadingListener = new AdListener(){
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            adLoadingSemaphore.release();
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();

            // Clearing the field means a later showInterstitial finds no ad until
            // preloadInterstitial runs again.
            interstitialAD = null;
            adShowingSemaphore.release();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            // ADMob passes the disabled code itself when ads are off or the ID is null, so that
            // case is not logged as an error.
            if (errorCode != ADMob.ERROR_CODE_DISABLED) {
                Logger.get().writeLog(this, LogLevel.ERROR,
                        String.format(Locale.US, "Failed to load AD with code %d", errorCode));
            }
            adLoadingSemaphore.release();
        }
    };

    private UnifiedNativeAd bannerAD;
    private final AdListener bannerADLoadingListener = new AdListener(){
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            if (errorCode != ADMob.ERROR_CODE_DISABLED) {
                Logger.get().writeLog(this, LogLevel.ERROR,
                        String.format(Locale.US, "Failed to load AD with code %d", errorCode));
            }
        }
    };

    private InterstitialAd interstitialAD;

    public ADLoader(Activity context, @NotNull ADMobID adUnitID) {
        this.context = context;
        this.adUnitID = adUnitID;
    }

    public void preloadInterstitial() {
        String adID = adUnitID.get();
        // With an empty ID no load starts and no permit is released, so showInterstitial waits its
        // full 10 seconds and then finds no ad.
        if (!adID.isEmpty()) {
            interstitialAD = ADMob.getInstance().loadInterstitial(this.context, adID,
                    interstitialADLoadingListener);
        }
    }

    public void showInterstitial(@NotNull IADLoadingListener adListener) {
        showInterstitial(true, adListener);
    }

    public void showInterstitial(boolean appear ,@NotNull IADLoadingListener adListener) {
        Thread loader = new Thread(() -> {
            try {
                AtomicBoolean adPresented = new AtomicBoolean(false);
                // The result of the timed wait is ignored, so after 10 seconds the thread goes on
                // whether or not loading finished.
                adLoadingSemaphore.tryAcquire(10, TimeUnit.SECONDS);

                // Waits a random 0 to 1000 milliseconds, both ends included, before the show step.
                int sleepValue = new Random().nextInt(1001);
                SystemClock.sleep(sleepValue);

                context.runOnUiThread(() -> {
                    if (interstitialAD != null && interstitialAD.isLoaded()) {
                        if (appear) {
                            adPresented.set(true);
                            interstitialAD.show();
                        }
                        else {
                            // When appear is false, a loaded ad is not shown and the wait below
                            // ends at once, as with no ad.
                            adShowingSemaphore.release();
                        }
                    }
                    else {
                        adShowingSemaphore.release();
                    }
                });

                // Puts a loading permit back, so a later call on this loader finds one available
                // and does not wait for a load.
                adLoadingSemaphore.release();
                // Blocks until the ad is closed, or until the UI block released the permit because
                // no ad was shown.
                adShowingSemaphore.acquire();

                // Reports true only when an ad was shown and then closed.
                adListener.onInterstitialPresented(adPresented.get());
            }
            catch (InterruptedException ex) {
                Logger.get().writeLog(ADLoader.this, LogLevel.ERROR, ex);
            }
        });
        loader.start();
    }

    public void loadBanner() {
        // The native ad is stored when its callback runs; until then, or if loading fails or ads
        // are off, getBanner returns null.
        ADMob.getInstance().loadBanner(this.context, unifiedNativeAd -> bannerAD = unifiedNativeAd,
                bannerADLoadingListener);
    }

    @Nullable
    public UnifiedNativeAd getBanner() {
        return bannerAD;
    }
}
