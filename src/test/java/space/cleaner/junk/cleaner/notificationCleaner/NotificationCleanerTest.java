/*
 * Exercises the notification cleaner: the NotificationListener service, the summary notification
 * with id 1000, and the screens that list, swipe away and clean stored notifications. The listener
 * stores other apps' notifications in shared preferences and cancels them. post sets up the
 * listener once per test, adds each notification to the shadow's active list and then delivers it.
 * Cancelling therefore shows as a shorter active list, and storing as more entries counted by
 * stored. Chat and mail are installed before each test. openCleaner marks the banner as already
 * shown so the cleaner opens directly.
 */
package space.cleaner.junk.cleaner.notificationCleaner;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.util.ReflectionHelpers;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.Robo;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.main.ActivityMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
    /**
     * Created lazily by post and shared by every later post in the same test.
     */
    private NotificationListener listener;

    @Before
    public void installApps() throws Exception {
        Robo.installApp("com.example.chat", "Chat", 10);
        Robo.installApp("com.example.mail", "Mail", 10);
    }

    private int stored() {
        // Counts every entry in the listener's storage, one per stored notification.
        return context.getSharedPreferences(NotificationListener.NOTIFICATIONS_STORAGE_NAME, Context.MODE_PRIVATE).getAll().size();
    }

    private ShadowNotificationListenerService post(String packageName, int id, boolean ongoing) {
        if (listener == null) {
            listener = Robolectric.setupService(NotificationListener.class);
        }
        android.app.Notification notification = new android.app.Notification.Builder(context, "channel")
                .setSmallIcon(R.drawable.notification_icon).setContentText("message " + id).setOngoing(ongoing).build();
        // The post time is 1000 + id, so a higher id is a later post.
        StatusBarNotification posted = new StatusBarNotification(packageName, packageName, id, null, 10000, 0,
                notification, Process.myUserHandle(), null, 1000L + id);
        ShadowNotificationListenerService shadow = Shadow.extract(listener);
        // Added to the active list before delivery, so the listener has something to cancel.
        shadow.addActiveNotification(posted);
        listener.onNotificationPosted(posted);
        return shadow;
    }

    @Test
    public void listenerStoresAndCancelsOtherAppsNotificationsAndShowsTheSummary() {
        post("com.example.chat", 1, false);
        post("com.example.mail", 2, false);
        assertEquals(2, stored());
        // Both were stored and then cancelled from the status bar.
        assertEquals(0, listener.getActiveNotifications().length);

        android.app.Notification summary = shadowOf(notificationManager).getNotification(1000);
        // The first drawing alerts normally: FLAG_ONLY_ALERT_ONCE is clear.
        assertEquals(0, summary.flags & android.app.Notification.FLAG_ONLY_ALERT_ONCE);
        View content = summary.contentView.apply(context, null);
        assertEquals("2", ((android.widget.TextView) content.findViewById(R.id.notificationsCount)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) content.findViewById(R.id.icon1)).getDrawable()).getBitmap());
        assertNull(((BitmapDrawable) ((ImageView) content.findViewById(R.id.icon2)).getDrawable()).getBitmap());

        // Own and ongoing notifications stay where they are.
        post(context.getPackageName(), 3, false);
        post("com.example.chat", 4, true);
        assertEquals(2, stored());
        // The own-package and ongoing ones are neither stored nor cancelled, so both stay active.
        assertEquals(2, listener.getActiveNotifications().length);

        // With the setting off nothing is gathered.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.toggleNotificationsPref), false).apply();
        // Mail 5 joins the active list but, with the setting off, is neither stored nor cancelled.
        post("com.example.mail", 5, false);
        assertEquals(2, stored());

        // Turning the setting on asks the listener for what is in the status bar now.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.toggleNotificationsPref), true).apply();
        CleanerNotification.enableNotificationToggle(context);
        Robo.idleFor(50);
        // The active list now holds own 3, ongoing chat 4 and mail 5; only mail 5 qualifies,
        // taking 2 stored to 3 once the listener has had 50 ms to answer.
        assertEquals(3, stored());
    }

    @Test
    public void bannerShowsOnceThenTheCleanerOpens() {
        ActivityMain activity = Robo.startMain();
        Fragment main = Robo.page(activity, 0);
        activity.findViewById(R.id.cleanerButton).performClick();
        // The first visit goes through the banner, and its clean button opens the cleaner.
        NotificationCleanerBannerFragment banner = Robo.shown(main, NotificationCleanerBannerFragment.class);
        Robo.click(banner, R.id.cleanButton);
        Robo.shown(banner, NotificationCleanerFragment.class);

        activity.onBackPressed();
        Robo.idleUntil(() -> main.getChildFragmentManager().getBackStackEntryCount() == 0);
        activity.findViewById(R.id.cleanerButton).performClick();
        // After going back, a second click skips the banner and opens the cleaner directly.
        Robo.shown(main, NotificationCleanerFragment.class);
    }

    private NotificationCleanerFragment openCleaner(ActivityMain activity) {
        // Marks the banner as already shown, so the click opens the cleaner directly.
        context.getSharedPreferences("space.cleaner.junk.preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_NOTIFICATION_BANNER_SHOWS", true).apply();
        activity.findViewById(R.id.cleanerButton).performClick();
        return Robo.shown(Robo.page(activity, 0), NotificationCleanerFragment.class);
    }

    @Test
    public void cleanerListsStoredNotificationsRemovesASwipedOneAndCleansTheRest() {
        post("com.example.chat", 1, false);
        post("com.example.mail", 2, false);
        // This package is not installed: the notification is stored but left out of the list.
        post("com.example.gone", 3, false);
        ActivityMain activity = Robo.startMain();
        NotificationCleanerFragment cleaner = openCleaner(activity);
        RecyclerView list = cleaner.getView().findViewById(R.id.notificationsList);
        Robo.idleUntil(() -> cleaner.getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        // The notification of an app that is not installed is not listed.
        assertEquals(2, list.getAdapter().getItemCount());

        // The swipe helper is the list's first item decoration; its callback is read from the
        // private field so onSwiped can be called directly.
        ItemTouchHelper touchHelper = (ItemTouchHelper) list.getItemDecorationAt(0);
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(touchHelper, "mCallback");
        // Binds row 0 so a view holder exists at position 0.
        Robo.row(list, 0);
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        Robo.idleFor(50);
        assertEquals(1, list.getAdapter().getItemCount());
        // Swiping away chat 1 leaves mail and gone stored: 3 − 1 = 2.
        assertEquals(2, stored());
        android.app.Notification redrawn = shadowOf(notificationManager).getNotification(1000);
        View summary = redrawn.contentView.apply(context, null);
        assertEquals("2", ((android.widget.TextView) summary.findViewById(R.id.notificationsCount)).getText().toString());
        // Redrawn after a removal, the summary does not alert again.
        assertTrue((redrawn.flags & android.app.Notification.FLAG_ONLY_ALERT_ONCE) != 0);

        Robo.click(cleaner, R.id.cleanButton);
        Robo.shown(Robo.page(activity, 0), NotificationCleanerCompletionFragmentView.class);
        // Cleaning removes only the listed mail notification; the unlisted one stays, and its
        // storage key starts with its package name.
        assertEquals(1, stored());
        assertTrue(context.getSharedPreferences(NotificationListener.NOTIFICATIONS_STORAGE_NAME, Context.MODE_PRIVATE)
                .getAll().keySet().iterator().next().startsWith("com.example.gone"));
    }

    @Test
    public void permissionDialogShowsWithoutNotificationAccess() {
        // No listener enabled at all: the setting is unset.
        openCleaner(Robo.startMain());
        assertEquals(context.getString(R.string.notificationCleanerPermissionsRequestTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ShadowAlertDialog.reset();
        // Another app's listener is enabled but not this one, so the dialog still shows.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", "com.other/.Listener");
        openCleaner(Robo.startMain());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.notificationCleanerPermissionsRequestTitle), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void leavingMidScanInterruptsTheScan() {
        // No listener service answers, so the scan waits for it.
        ActivityMain activity = Robo.startMain();
        NotificationCleanerFragment cleaner = openCleaner(activity);
        // Read by reflection so the test can check afterwards that leaving interrupted it.
        FragmentExecutor scan = ReflectionHelpers.getField(cleaner, "scanningExecutor");
        Robo.idleFor(100);
        // After 100 ms the scan is still waiting, so the loading view stays visible.
        assertEquals(View.VISIBLE, cleaner.getView().findViewById(R.id.loadingView).getVisibility());

        activity.onBackPressed();
        Robo.idleUntil(() -> Robo.page(activity, 0).getChildFragmentManager().getBackStackEntryCount() == 0);
        assertTrue(scan.isInterrupted());
        // Back pops the cleaner from the child back stack instead of finishing the activity.
        assertFalse(activity.isFinishing());
    }
}
