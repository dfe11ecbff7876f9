/*
 * Drives the app's shell under Robolectric through Robo's helpers: the splash hand-off, the bottom
 * tabs and pager, back-to-exit, interstitial ads, the main page's buttons and favourites, and the
 * user menu's settings and language. Each test starts the main activity, acts on views or
 * fragments, and idles the main looper so posted work runs. It then checks what is shown, stored
 * or started. Robo.page picks a pager page and Robo.shown waits until a tool fragment appears in
 * that page's child fragment manager.
 */
package space.cleaner.junk.cleaner;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import space.cleaner.junk.cleaner.admob.ADLoader;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.cpuCooler.CPUCoolerFragment;
import space.cleaner.junk.cleaner.duplicatedPhotos.DuplicatedPhotosFragment;
import space.cleaner.junk.cleaner.favouriteTools.appLocker.AppLockerFragment;
import space.cleaner.junk.cleaner.favouriteTools.appManager.AppManagerFragment;
import space.cleaner.junk.cleaner.favouriteTools.largeFiles.LargeFilesFragment;
import space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.WhatsappCleanerFragment;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.main.ActivityMain;
import space.cleaner.junk.cleaner.main.SplashScreen;
import space.cleaner.junk.cleaner.main.userMenu.settings.SettingsFragment;
import space.cleaner.junk.cleaner.speedBooster.SpeedBoosterFragment;
import space.cleaner.junk.cleaner.utils.TabPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Application context used for preferences, strings and system services; Robolectric creates
     * it anew for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreLocale() {
        // A test may leave the JVM default locale changed, so it is set back after each test to
        // keep string lookups in later tests unaffected.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void splashHandsOverToMainWithItsAction() throws Exception {
        // The notification action the splash must pass on unchanged to the main screen.
        Intent intent = new Intent("space.cleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE");
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, intent).setup();
        Intent[] started = new Intent[1];
        // The splash starts the main screen from posted work, so the looper is idled until a
        // started intent appears; the one-slot array lets the lambda keep it.
        Robo.idleUntil(() -> (started[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
        assertEquals(ActivityMain.class.getName(), started[0].getComponent().getClassName());
        assertEquals("space.cleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE", started[0].getAction());
        assertTrue(controller.get().isFinishing());

        // The action reaches the main screen, which opens that tool.
        ActivityMain main = Robo.startMain(started[0]);
        // Page 0 must show the CPU cooler, proving main acts on the action rather than only
        // receiving it.
        Robo.shown(Robo.page(main, 0), CPUCoolerFragment.class);
    }

    @Test
    public void tabsSwitchPagesAndBackTwiceExits() {
        ActivityMain activity = Robo.startMain();
        TabPager pager = activity.findViewById(R.id.menuLayout);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // With no cleaning time stored, the boost label names the junk cleaner.
        assertEquals(context.getString(R.string.junkCleanerBoostTitle),
                ((TextView) activity.findViewById(R.id.boostLabel)).getText().toString());

        // Picking the user tab must move the pager to page 1.
        navigation.setSelectedItemId(R.id.user);
        assertEquals(1, pager.getCurrentItem());
        // The checked tab's icon shows in another colour than the other's.
        ViewGroup tabs = (ViewGroup) navigation.getChildAt(0);
        ColorStateList tint = navigation.getItemIconTintList();
        // Resolves the tint for each tab icon's current drawable state; 0 is only the fallback
        // when no state matches.
        assertNotEquals(tint.getColorForState(tabs.getChildAt(0).findViewById(android.support.design.R.id.icon).getDrawableState(), 0),
                tint.getColorForState(tabs.getChildAt(1).findViewById(android.support.design.R.id.icon).getDrawableState(), 0));
        // The link also runs the other way: moving the pager checks the matching tab.
        pager.setCurrentItem(0);
        assertTrue(navigation.getMenu().findItem(R.id.main).isChecked());

        // A first back only shows the exit toast.
        activity.onBackPressed();
        assertEquals(context.getString(R.string.exitRequest), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After the 2 s window a back asks again instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A second back inside the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedMainScreenStillExitsWithBackTwice() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // Idling after recreate lets the new instance's posted work run; back-to-exit must work on
        // that fresh instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityMain activity = controller.get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialThatNeverLoadsIsReportedNotShownOncePerCall() throws Exception {
        // Under Robolectric this ad never loads, so every show call must report that nothing was
        // presented.
        ADLoader loader = new ADLoader(Robo.startMain(), ADMobID.ON_START);
        loader.preloadInterstitial();
        List<Boolean> presented = new CopyOnWriteArrayList<>();
        loader.showInterstitial(presented::add);
        Robo.idleUntil(() -> presented.size() == 1);
        // Exactly one false per call, never a repeated report.
        assertEquals(List.of(false), presented);

        // A later call, too, waits for its look at the ad on the UI thread.
        loader.showInterstitial(presented::add);
        // After 1.5 s of real time without idling the looper, the second answer has not come,
        // showing it waits on the UI thread instead of answering at once.
        Thread.sleep(1500);
        assertEquals(1, presented.size());
        // Idling the looper then releases the second answer.
        Robo.idleUntil(() -> presented.size() == 2);
        assertEquals(List.of(false, false), presented);
    }

    @Test
    public void pagerRefusesSwipesWhileAToolForbidsThem() {
        ActivityMain activity = Robo.startMain();
        TabPager pager = activity.findViewById(R.id.menuLayout);
        // One down event at (100, 100), reused for both checks.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0);
        // On the plain main page the pager takes the touch.
        assertTrue(pager.onTouchEvent(down));

        // Opening the duplicate photos tool makes the pager refuse the same event.
        activity.findViewById(R.id.photosButton).performClick();
        Robo.shown(Robo.page(activity, 0), DuplicatedPhotosFragment.class);
        assertFalse(pager.onTouchEvent(down));
    }

    @Test
    public void batteryLabelShowsTheStickyLevel() {
        // Level 45 of scale 50 gives 45 * 100 / 50 = 90, which the label shows with a percent
        // sign.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        ActivityMain activity = Robo.startMain();
        assertEquals("90%", ((TextView) activity.findViewById(R.id.batteryButtonLabel)).getText().toString());
    }

    @Test
    public void boostButtonOpensTheToolCleanedLeastRecently() {
        // Recording a junk cleaning just now makes another tool the least recently cleaned, so
        // boost points at the speed booster.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("JunkCleanerFragment_fragmentLastCleaningTime", System.currentTimeMillis()).apply();
        ActivityMain activity = Robo.startMain();
        assertEquals(context.getString(R.string.speedBoosterBoostTitle),
                ((TextView) activity.findViewById(R.id.boostLabel)).getText().toString());

        activity.findViewById(R.id.boostButton).performClick();
        SpeedBoosterFragment booster = Robo.shown(Robo.page(activity, 0), SpeedBoosterFragment.class);
        // Boost opens the tool with MODE_START_IMMEDIATE under RUNTIME_MODE in its arguments, so
        // it starts working without a further tap.
        assertEquals(FragmentWrapper.MODE_START_IMMEDIATE, booster.getArguments().getString(FragmentWrapper.RUNTIME_MODE));
    }

    @Test
    public void favouriteToolRowsOpenTheirToolsAndRecordTheirUse() {
        ActivityMain activity = Robo.startMain();
        Fragment main = Robo.page(activity, 0);
        RecyclerView favourites = activity.findViewById(R.id.favouritesView);
        // Expected order of the first three favourite rows.
        Class<?>[] tools = {AppManagerFragment.class, LargeFilesFragment.class, WhatsappCleanerFragment.class};
        for (int i = 0; i < tools.length; i++) {
            // A tap on the row's arrow, as a finger gives it, opens the tool as the row does.
            View row = Robo.row(favourites, i);
            View arrow = row.findViewById(R.id.toolButton);
            float x = arrow.getLeft() + arrow.getWidth() / 2f;
            float y = arrow.getTop() + arrow.getHeight() / 2f;
            // A down at time 0 and an up at 10 ms on the same point form a tap.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            // Each tool must appear in the main page's child fragment manager.
            Robo.shown(main, tools[i].asSubclass(Fragment.class));
        }
        // A tool's use is stored as a time under its title in the favourites preferences; a value
        // above 0 proves the app manager's use was recorded.
        assertTrue(context.getSharedPreferences("space.cleaner.favourite_tools.tools", Context.MODE_PRIVATE)
                .getLong(context.getString(R.string.appManagerTitle), 0) > 0);
    }

    @Test
    public void userMenuOpensSettingsAndAppLocker() {
        ActivityMain activity = Robo.startMain();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.user);
        Fragment user = Robo.page(activity, 1);
        RecyclerView items = user.getView().findViewById(R.id.itemsView);

        // Row 0 of the user menu opens settings, row 1 the app locker.
        Robo.row(items, 0).performClick();
        Robo.shown(user, SettingsFragment.class);
        // Back pops settings off the user page's child back stack; waiting for an empty stack
        // keeps the next click from landing on the settings screen.
        activity.onBackPressed();
        Robo.idleUntil(() -> user.getChildFragmentManager().getBackStackEntryCount() == 0);

        Robo.row(items, 1).performClick();
        Robo.shown(user, AppLockerFragment.class);
    }

    @Test
    public void settingsSwitchTurnsTheSummaryNotificationOffAndOn() {
        // One stored notification from another package gives the summary something to show.
        context.getSharedPreferences("space.cleaner.notifications.storage.stacked", Context.MODE_PRIVATE).edit()
                .putString("com.other_15", "{\"postTime\":1,\"packageName\":\"com.other\",\"uid\":5,\"isCancellable\":true}").apply();
        ActivityMain activity = Robo.startMain();
        Fragment user = Robo.page(activity, 1);
        Robo.row((RecyclerView) user.getView().findViewById(R.id.itemsView), 0).performClick();
        SwitchCompat toggle = Robo.shown(user, SettingsFragment.class).getView().findViewById(R.id.notificationsSwitch);
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        // The switch starts on while the preference is unset.
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        // Turning it off removes every posted notification and stores false, checked below against
        // a default of true.
        assertEquals(0, shadowOf(manager).size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.toggleNotificationsPref), true));
        toggle.setChecked(true);
        // Turning it back on posts the summary notification under id 1000.
        assertNotNull(shadowOf(manager).getNotification(1000));
    }

    @Test
    public void languageChoiceRestartsInThatLanguage() {
        ActivityMain activity = Robo.startMain();
        Fragment user = Robo.page(activity, 1);
        Robo.row((RecyclerView) user.getView().findViewById(R.id.itemsView), 0).performClick();
        Robo.click(Robo.shown(user, SettingsFragment.class), R.id.languageButton);

        // Picks the second entry of the language dialog.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The activity finishes and starts a restart intent, which is then launched by hand.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        ActivityMain restarted = Robolectric.buildActivity(ActivityMain.class, restart).setup().get();
        // The restarted activity runs in the ru locale and resolves its strings from those
        // resources.
        assertEquals("ru", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Настройки", restarted.getString(R.string.settingsTitle));
    }
}
