/*
 * Tests the app locker. Its screen, at the user menu's second row, lists installed apps and stores
 * the chosen ones in the PROTECTED_PACKAGES preferences. AppLockerService reads usage stats to
 * find the app in front and sets isPassboardPresented when that app is protected. used feeds fake
 * daily usage stats, and locked runs one check and reads the flag by reflection. Further tests
 * cover a service started twice and then destroyed, and leaving the screen while its list still
 * loads.
 */
package space.cleaner.junk.cleaner.favouriteTools.appLocker;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.Robo;
import space.cleaner.junk.cleaner.main.ActivityMain;
import space.cleaner.junk.cleaner.main.userMenu.settings.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLockerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records a usage slice that ends secondsAgo before now and starts one second earlier; a
     * smaller secondsAgo marks a more recent use.
     */
    private void used(String packageName, long secondsAgo) {
        long time = System.currentTimeMillis() - secondsAgo * 1000;
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(time - 1000).setLastTimeStamp(time).build());
    }

    /**
     * Runs one check directly, so the flag read right after reflects the usage stats added so far.
     */
    private static boolean locked(AppLockerService service) {
        service.checkRunningApps();
        return ReflectionHelpers.getField(service, "isPassboardPresented");
    }

    @Test
    public void protectsTheCheckedAppsAndTheServiceLocksThem() throws Exception {
        Robo.installApp("com.example.bank", "Bank", 10);
        Robo.installApp("com.example.game", "Game", 10);
        // A stale entry for a package that is not installed; after protecting, it is gone from the
        // stored set.
        context.getSharedPreferences(AppLockerFragment.PROTECTED_PACKAGES, Context.MODE_PRIVATE).edit()
                .putBoolean("com.example.old", true).apply();
        ActivityMain activity = Robo.startMain();
        Fragment user = Robo.page(activity, 1);
        Robo.row((RecyclerView) user.getView().findViewById(R.id.itemsView), 1).performClick();
        AppLockerFragment locker = Robo.shown(user, AppLockerFragment.class);
        Robo.idleUntil(() -> locker.getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);

        RecyclerView apps = locker.getView().findViewById(R.id.elementsList);
        // Both installed apps are listed and both start checked, hence 2 on the button.
        assertEquals(2, apps.getAdapter().getItemCount());
        assertEquals(context.getString(R.string.appLockerButtonText, 2), Robo.text(locker, R.id.protectButton));
        // The test does not fix the list order, so the game's row is found by its title.
        int game = "Game".equals(Robo.text(Robo.row(apps, 0), R.id.elementTitle)) ? 0 : 1;
        ((CheckBox) Robo.row(apps, game).findViewById(R.id.elementCheckbox)).setChecked(false);
        Robo.idleFor(20);
        assertEquals(context.getString(R.string.appLockerButtonText, 1), Robo.text(locker, R.id.protectButton));

        Robo.click(locker, R.id.protectButton);
        Robo.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(intent ->
                intent.getComponent() != null && AppLockerService.class.getName().equals(intent.getComponent().getClassName())));
        // Only the bank is stored: the unchecked game and the stale entry are both dropped.
        assertEquals(Collections.singleton("com.example.bank"),
                context.getSharedPreferences(AppLockerFragment.PROTECTED_PACKAGES, Context.MODE_PRIVATE).getAll().keySet());

        AppLockerService service = Robolectric.setupService(AppLockerService.class);
        used("com.example.game", 20);
        used("com.example.bank", 10);
        // This app, used last, does not count: the bank is in front.
        used(context.getPackageName(), 1);
        // The bank, used 10 seconds ago, is ahead of the game at 20 seconds; the app's own package
        // at 1 second is skipped.
        assertTrue(locked(service));
        used("com.example.game", 5);
        // The game, now used 5 seconds ago, is in front of the bank, so the flag comes back false.
        assertFalse(locked(service));
    }

    @Test
    public void lockerServiceStartedTwiceWatchesUntilItIsStopped() throws Exception {
        context.getSharedPreferences(AppLockerFragment.PROTECTED_PACKAGES, Context.MODE_PRIVATE).edit()
                .putBoolean("com.example.bank", true).apply();
        // Two start commands on one instance. The flag then becomes true without the test calling
        // checkRunningApps.
        ServiceController<AppLockerService> controller = Robolectric.buildService(AppLockerService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        used("com.example.bank", 10);
        Robo.idleUntil(() -> ReflectionHelpers.<Boolean>getField(controller.get(), "isPassboardPresented"));

        controller.destroy();
        // The sleeps give any still-running check time to react. With the game in front it would
        // clear the flag, so a flag that stays true shows checking stopped at destroy.
        Thread.sleep(300);
        used("com.example.game", 1);
        Thread.sleep(500);
        assertTrue(ReflectionHelpers.<Boolean>getField(controller.get(), "isPassboardPresented"));
    }

    @Test
    public void backWhileTheListLoadsReturnsToTheUserMenu() throws Exception {
        for (int i = 0; i < 30; i++) {
            Robo.installApp("com.example.app" + i, "App " + i, 10);
        }
        ActivityMain activity = Robo.startMain();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.user);
        Fragment user = Robo.page(activity, 1);
        RecyclerView items = user.getView().findViewById(R.id.itemsView);
        Robo.row(items, 1).performClick();
        AppLockerFragment locker = Robo.shown(user, AppLockerFragment.class);
        RecyclerView apps = locker.getView().findViewById(R.id.elementsList);
        Robo.idleUntil(() -> apps.getAdapter().getItemCount() > 0);
        // Some rows but fewer than all 30 are shown, so back is pressed while the list is still
        // loading.
        assertTrue(apps.getAdapter().getItemCount() < 30);

        // Back must pop the locker within ten seconds, even with the load unfinished.
        Robo.withinTenSeconds(() -> {
            activity.onBackPressed();
            Robo.idleUntil(() -> user.getChildFragmentManager().getBackStackEntryCount() == 0);
        });

        // Row 0 of the user menu still opens the settings after the interrupted load.
        Robo.row(items, 0).performClick();
        Robo.shown(user, SettingsFragment.class);
    }
}
