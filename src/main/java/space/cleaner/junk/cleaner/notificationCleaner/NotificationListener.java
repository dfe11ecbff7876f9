/*
 * Notification listener service that takes over other apps' notifications while the cleaner toggle
 * in the default preferences is on, which it is by default. Each non-ongoing notification from
 * another app is handed to CleanerNotification with the POSTED action and then cancelled. The
 * service also answers local broadcasts from the fragment through its executor receiver, which is
 * registered for the service's lifetime. A GET_ALL request runs every active notification through
 * the same path and then broadcasts a GET_ALL reply. A REMOVE request deletes a stored entry by
 * its identifier, or cancels the live notification when no entry is stored.
 */
package space.cleaner.junk.cleaner.notificationCleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import space.cleaner.junk.cleaner.Application;
import space.cleaner.junk.cleaner.R;

public class NotificationListener extends NotificationListenerService {

    /**
     * Preference file whose values the fragment parses as JSON notification entries; REMOVE looks
     * up keys in it by the NotificationUtils identifier.
     */
    public static final String NOTIFICATIONS_STORAGE_NAME = "space.cleaner.notifications.storage.stacked";

    /**
     * Intent action for requests sent to this service.
     */
    static final String NOTIFICATION_EXECUTOR_EVENT = "com.space.cleaner.notifications.executor.event";
    /**
     * Intent action for replies sent back to the fragment.
     */
    static final String NOTIFICATION_EXECUTOR_RESPONSE = "com.space.cleaner.notifications.response";

    /**
     * Extra that holds the NotificationAction value in both requests and replies.
     */
    static final String NOTIFICATION_EVENT_ACTION = "com.space.cleaner.notifications.event.action";

    static final String NOTIFICATION_EXECUTOR_EVENT_REMOVE_NOTIFICATION = "com.space.cleaner.notifications.executor.remove";

    private final NotificationListenerExecutor executor = new NotificationListenerExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept registered for the service's lifetime and removed in onDestroy, before super runs.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(executor, new IntentFilter(NOTIFICATION_EXECUTOR_EVENT));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(executor);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    // Passes every active notification through onNotificationPosted, then tells the fragment the storage is ready
    @Override
    public StatusBarNotification[] getActiveNotifications() {
        // The base call may return null; the loop is then skipped, but the reply is still sent, so
        // the fragment's wait ends.
        StatusBarNotification[] activeNotifications = super.getActiveNotifications();

        if (activeNotifications != null) {
            for (StatusBarNotification notification : activeNotifications) {
                // Reading the active notifications therefore also passes each qualifying one to
                // CleanerNotification and cancels it.
                onNotificationPosted(notification);
            }
        }

        Intent readNotificationsIntent = new Intent(NOTIFICATION_EXECUTOR_RESPONSE);
        readNotificationsIntent.putExtra(NOTIFICATION_EVENT_ACTION, NotificationAction.GET_ALL.get());

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(readNotificationsIntent);

        return activeNotifications;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The toggle is read on every post, and it counts as on when it has never been set.
        boolean isCleanerEnabled = PreferenceManager.getDefaultSharedPreferences
                (this).getBoolean(getString(R.string.toggleNotificationsPref), true);

        if (!isCleanerEnabled) {
            return;
        }

        // Notifications from this app, and ongoing ones, are left alone.
        if (!sbn.getPackageName().equals(Application.packageName) && !sbn.isOngoing()) {
            CleanerNotification.updateNotification(getBaseContext(), new space.cleaner.junk.cleaner.notificationCleaner.Notification(sbn), CleanerNotification.NotificationAction.POSTED);

            // Cancelling by key needs API 21; older versions cancel by package, tag and id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cancelNotification(sbn.getKey());
            } else {
                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            }
        }
    }

    enum NotificationAction {
        GET_ALL("GET_ALL"),
        REMOVE("REMOVE");

        String value;

        NotificationAction(String value) {
            this.value = value;
        }

        String get() {
            return value;
        }

        @Nullable
        static NotificationAction find(String value) {
            for (NotificationAction action : values()) {
                if (action.get().equals(value)) {
                    return action;
                }
            }

            return null;
        }
    }

    private class NotificationListenerExecutor extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionExtra = intent.getStringExtra(NOTIFICATION_EVENT_ACTION);

            NotificationListener.NotificationAction action = NotificationListener.NotificationAction.find(actionExtra);
            if (action == null) {
                return;
            }

            switch (action) {
                case GET_ALL: {
                    getActiveNotifications();
                    break;
                }

                case REMOVE: {
                    space.cleaner.junk.cleaner.notificationCleaner.Notification deletingNotification = intent.getParcelableExtra(NOTIFICATION_EXECUTOR_EVENT_REMOVE_NOTIFICATION);

                    String identifier = NotificationUtils.getNotificationIdentifier(deletingNotification);
                    SharedPreferences prefs = getSharedPreferences(NOTIFICATIONS_STORAGE_NAME, MODE_PRIVATE);

                    // A stored entry is only removed from storage. The live notification is
                    // cancelled only when no entry is stored, by key on API 21 and later, and
                    // otherwise by package, tag and uid.
                    if (prefs.contains(identifier)) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(identifier);
                        editor.apply();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            cancelNotification(deletingNotification.key);
                        } else {
                            cancelNotification(deletingNotification.packageName, deletingNotification.tag, deletingNotification.uid);
                        }
                    }

                    break;
                }
            }
        }
    }

}
