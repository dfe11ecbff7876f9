package space.cleaner.junk.cleaner.fragmentWrapper;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;

/**
 * Base for completion fragments shown over a {@link FragmentWrapper}. Holds the ad banner and the back action.
 */
public abstract class FragmentWrapperCompletion extends Fragment {
    protected BackAction
            backAction = BackAction.POP_MAIN;
    protected @Nullable UnifiedNativeAd
            adBanner;
    
    public FragmentWrapperCompletion() {
        /* NOP */
    }
    
    /**
     * POP_BACK removes only the top entry. POP_MAIN clears the whole back stack.
     * getFragmentManager() is null once the fragment is detached.
     */
    public void popBack() {
        switch (backAction) {
            case POP_BACK:
                getFragmentManager().popBackStack();
                break;
            case POP_MAIN:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
        }
    }
    
    protected void setBackAction(BackAction backAction) {
        this.backAction = backAction;
    }
    
    public void setADBanner(@Nullable UnifiedNativeAd ad) {
        adBanner = ad;
    }

    /**
     * Shows the ad banner in the given frame, or hides the frame when there is no banner.
     */
    protected void showADBanner(LayoutInflater inflater, ViewGroup bannerFrame) {
        if (adBanner == null) {
            bannerFrame.setVisibility(View.GONE);
            return;
        }

        UnifiedNativeAdView bannerView = (UnifiedNativeAdView) inflater.inflate(R.layout.completion_ad_banner_view, bannerFrame, false);
        ((TextView) bannerView.findViewById(R.id.bannerTitle)).setText(adBanner.getHeadline());
        ((TextView) bannerView.findViewById(R.id.bannerDescription)).setText(adBanner.getBody());
        Button bannerButton = bannerView.findViewById(R.id.bannerButton);
        bannerButton.setText(adBanner.getCallToAction());
        bannerView.setMediaView(bannerView.findViewById(R.id.bannerContent));
        bannerView.setCallToActionView(bannerButton);
        bannerView.setNativeAd(adBanner);
        bannerFrame.addView(bannerView);
        bannerFrame.setVisibility(View.VISIBLE);
    }
    
    /**
     * Выполняет {@link Runnable#run()} на UI-потоке, если фрагмент прикреплен к активити.
     * Оболочка для {@link android.app.Activity#runOnUiThread(Runnable)}, позволяет избежать
     * {@link IllegalStateException} в случае, когда фрагмент удаляется во время
     * выполнения фонового потока.
     */
    public final void runOnUiThread(@NotNull Runnable action) {
        Activity activity = getActivity();
        //Если в данный момент фрагмент полностью прикреплён к активити
        if (activity != null && isAdded())
            activity.runOnUiThread(action);
    }
}
