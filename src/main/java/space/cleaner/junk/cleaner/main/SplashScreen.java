/*
 * Shows a splash screen with a pulsing title and an interstitial ad, then hands off to
 * ActivityMain. The callback that runs after the ad starts the main activity, which forwards the
 * incoming notification action only when it maps to a known startup action. The splash then
 * finishes itself.
 */
package space.cleaner.junk.cleaner.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADLoader;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.main.reminder.ReminderNotification;
import space.cleaner.junk.cleaner.notificationCleaner.CleanerNotification;
import space.cleaner.junk.cleaner.utils.LocaleHelper;

public class SplashScreen extends Activity
{
    public static final String EXTRA_NEED_AD = "need_ad";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Applied before super.onCreate so the chosen locale is in place before the layout is
        // inflated.
        LocaleHelper.onAttach(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // navigation bar will be hidden
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        //We preload advertising and present it to the user
        final ADLoader adLoader = new ADLoader(this, ADMobID.ON_START);
        // Loading starts before the animation, so the ad can load while the title pulses.
        adLoader.preloadInterstitial();

        //Starts text animation
        startAnimations();

        // The main activity is started from the ad callback whatever isClosed holds, so the splash
        // stays up until the ad loader calls back.
        adLoader.showInterstitial(isClosed -> //Callback after ad closed

                //Start main activity
                startMainActivity());
    }

    private void startAnimations()
    {
        // Fades the title from transparent to opaque over 500 ms after a 60 ms delay, then
        // reverses endlessly, so it pulses until the activity finishes.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        TextView splashTitle = findViewById(R.id.splashScreenTitle);

        anim.setDuration(500);
        anim.setStartOffset(60);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        splashTitle.startAnimation(anim);
    }

    private void startMainActivity()
    {
        Intent intent = new Intent(this, ActivityMain.class);
        // Suppresses the transition so the main screen replaces the splash without an animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // Lets check if the screen was called from the notification with some action
        Intent incoming = getIntent();
        if (incoming != null && incoming.getAction() != null)
        {
            // Map the notification action to a startup action
            StartupAction action = null;

            // Each notification action string is matched to a StartupAction; an action string not
            // listed leaves action null.
            switch (incoming.getAction())
            {
                case CleanerNotification.CLEAR_NOTIFICATIONS_ACTION_TYPE:
                    action = StartupAction.OPEN_NOTIFICATION_CLEANER;
                    break;

                case ReminderNotification.JUNK_NOTIFICATION_ACTION_TYPE:
                    action = StartupAction.OPEN_JUNK_CLEANER;
                    break;

                case ReminderNotification.LARGE_FILES_NOTIFICATION_ACTION_TYPE:
                    action = StartupAction.OPEN_LARGE_FILES;
                    break;

                case ReminderNotification.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE:
                    action = StartupAction.OPEN_DUPLICATED_PHOTOS;
                    break;

                case ReminderNotification.CPU_COOLER_NOTIFICATION_ACTION_TYPE:
                    action = StartupAction.OPEN_CPU_COOLER;
                    break;
            }

            // Ok. Send an action to application
            if (action != null)
                intent.setAction(incoming.getAction());
        }

        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
}
