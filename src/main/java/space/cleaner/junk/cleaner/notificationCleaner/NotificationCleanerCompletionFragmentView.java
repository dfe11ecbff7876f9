/*
 * Completion screen whose close button calls the inherited popBack. When the inherited adBanner is
 * present, a native ad view is filled 500 ms later with its headline, call to action and media,
 * and the ad area is shown. Otherwise the ad area is hidden at once. The body text goes into
 * adDescription outside the ad view, and the copy inside the ad view is hidden.
 */
package space.cleaner.junk.cleaner.notificationCleaner;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapperCompletion;

public class NotificationCleanerCompletionFragmentView extends FragmentWrapperCompletion {
    /**
     * Delay in milliseconds before the ad is filled in and shown.
     */
    private static final long BANNER_PRESENTATION_TIMEOUT = 500L;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.notification_cleaner_completion_fragment_view, container, false);

        View close = mainView.findViewById(R.id.closeButton);
        close.setOnClickListener(v -> popBack());

        LinearLayout adLayout = mainView.findViewById(R.id.adView);

        if (adBanner != null) {
            (new Handler()).postDelayed(() -> {
                runOnUiThread(() -> {
                    TextView bannerDescription = mainView.findViewById(R.id.adDescription);
                    bannerDescription.setText(adBanner.getBody());

                    FrameLayout bannerFrameLayout = mainView.findViewById(R.id.adBanner);
                    // Inflated with no parent, so addView on the FrameLayout gives it its layout
                    // params later.
                    UnifiedNativeAdView bannerView = (UnifiedNativeAdView) inflater.inflate(R.layout.completion_ad_banner_view, null);

                    TextView bannerTitle = bannerView.findViewById(R.id.bannerTitle);
                    LinearLayout.LayoutParams titleLayoutParams = (LinearLayout.LayoutParams) bannerTitle.getLayoutParams();

                    bannerTitle.setText(adBanner.getHeadline());

                    TextView bodyTextView = bannerView.findViewById(R.id.bannerDescription);
                    LinearLayout.LayoutParams bodyLayoutParams = (LinearLayout.LayoutParams) bodyTextView.getLayoutParams();

                    // The title takes the description's bottom margin, so the spacing below the
                    // title matches the spacing the hidden description had.
                    titleLayoutParams.setMargins(
                            titleLayoutParams.leftMargin,
                            titleLayoutParams.topMargin,
                            titleLayoutParams.rightMargin,
                            bodyLayoutParams.bottomMargin
                    );

                    bodyTextView.setVisibility(View.GONE);

                    Button bannerButton = bannerView.findViewById(R.id.bannerButton);
                    bannerButton.setText(adBanner.getCallToAction());

                    // The media and call-to-action views are registered before setNativeAd, so the
                    // ad view already knows its asset views when the ad is bound.
                    bannerView.setMediaView(bannerView.findViewById(R.id.bannerContent));
                    bannerView.setCallToActionView(bannerButton);
                    bannerView.setNativeAd(adBanner);
                    // Clears the frame first, so it never holds more than one banner view.
                    bannerFrameLayout.removeAllViews();
                    bannerFrameLayout.addView(bannerView);

                    adLayout.setVisibility(View.VISIBLE);
                });
            }, BANNER_PRESENTATION_TIMEOUT);
        } else {
            adLayout.setVisibility(View.GONE);
        }

        return mainView;
    }
}
