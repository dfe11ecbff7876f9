/*
 * Process-wide singleton that builds AdMob interstitial and native-ad requests. When the shared
 * isAdEnabled flag is off, it skips loading and instead reports a failure with ERROR_CODE_DISABLED
 * to the given listener.
 */
package space.cleaner.junk.cleaner.admob;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.concurrent.atomic.AtomicBoolean;

class ADMob {
    public static final int ERROR_CODE_DISABLED = 10;
    static volatile AtomicBoolean isAdEnabled = new AtomicBoolean(true);

    private static final ADMob instance = new ADMob();

    static ADMob getInstance () {
        synchronized (ADMob.class) {
            return instance;
        }
    }

    private ADMob() {

    }

    @Nullable
    InterstitialAd loadInterstitial(Context context, @Nullable String adID, AdListener adListener) {
        // Even without a load, the listener gets a failure callback so waiters such as ADLoader's
        // loading semaphore are released, and null is returned.
        if (!isAdEnabled.get() || adID == null) {
            if (adListener != null) {
                adListener.onAdFailedToLoad(ERROR_CODE_DISABLED);
            }
            return null;
        }
        InterstitialAd ad = new InterstitialAd(context);
        ad.setAdUnitId(adID);
        ad.setAdListener(adListener);
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }

    void loadBanner(Context context, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener, AdListener adListener) {
        if (!isAdEnabled.get()) {
            if (adListener != null) {
                adListener.onAdFailedToLoad(ERROR_CODE_DISABLED);
            }
            return;
        }

        // Always uses the NATIVE unit ID, whatever ID the calling ADLoader was built with.
        AdLoader adLoader = new AdLoader.Builder(context, ADMobID.NATIVE.get())
                .forUnifiedNativeAd(listener)
                .withAdListener(adListener)
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
}
