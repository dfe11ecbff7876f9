/*
 * Keeps one ongoing summary notification that shows how many captured notifications are stored and
 * the logos of up to five of their apps. Captured notifications live as JSON strings in a private
 * shared-preferences file, keyed by NotificationUtils.getNotificationIdentifier.
 * updateNotification adds or removes one entry and then rebuilds the summary from the whole store
 * through createNotification. Turning the toggle on sends a local GET_ALL broadcast and redraws,
 * turning it off cancels the summary, and tapping the summary opens ActivityMain with
 * CLEAR_NOTIFICATIONS_ACTION_TYPE.
 */
package space.cleaner.junk.cleaner.notificationCleaner;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

import space.cleaner.junk.cleaner.Application;
import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.main.ActivityMain;
import space.cleaner.junk.cleaner.utils.Utils;

public class CleanerNotification {
    /**
     * One fixed ID, so each notify replaces the earlier summary instead of adding another, and
     * every cancel hits that same summary.
     */
    private static final int CLEANER_NOTIFICATION_ID = 1000;
    private static final String CLEANER_NOTIFICATION_CHANNEL = "SpaceCleaner";
    /**
     * Set as the action of the intent that opens ActivityMain, so that activity can tell a tap on
     * the summary apart from a normal launch.
     */
    public static final String CLEAR_NOTIFICATIONS_ACTION_TYPE = "space.cleaner.CLEAR_NOTIFICATIONS_ACTION_TYPE";
    private static final int APP_LOGO_SIZE = 30;

    /**
     * Tells updateNotification how to change the store: POSTED saves the entry, REMOVED deletes
     * it, and EMPTY leaves the store as it is.
     */
    enum NotificationAction {
        POSTED,
        REMOVED,
        EMPTY
    }

    public static void enableNotificationToggle(Context context) {
        changeNotificationToggleState(context, true);
    }

    public static void disableNotificationToggle(Context context) {
        changeNotificationToggleState(context, false);
    }

    /**
     * A null posted skips the store and only redraws the summary. Sound plays only for POSTED, so
     * a removal or a refresh redraws silently, also where the channel has a sound.
     */
    static void updateNotification(Context context, @Nullable Notification posted, @NonNull NotificationAction action) {
        boolean isSoundEnabled = false;
        SharedPreferences.Editor editor;
        if (posted != null) {
            editor = context.getSharedPreferences(NotificationListener.NOTIFICATIONS_STORAGE_NAME, Context.MODE_PRIVATE).edit();
            switch (action) {
                case EMPTY: {
                    break;
                }
                case REMOVED: {
                    editor.remove(NotificationUtils.getNotificationIdentifier(posted));
                    break;
                }
                case POSTED: {
                    editor.putString(NotificationUtils.getNotificationIdentifier(posted), new Gson().toJson(posted));
                    isSoundEnabled = true;
                    break;
                }
            }
            // apply() changes the in-memory preferences at once and writes to disk later, so the
            // getAll() in createNotification already sees this edit.
            editor.apply();
        }

        createNotification(context, isSoundEnabled);

    }

    /**
     * When switched on, the redraw right after the broadcast uses whatever is stored at that
     * moment and does not wait for any reply to GET_ALL.
     */
    private static void changeNotificationToggleState(Context context, boolean isOn) {
        if (isOn) {
            Intent getAllAction = new Intent(NotificationListener.NOTIFICATION_EXECUTOR_EVENT);
            getAllAction.putExtra(NotificationListener.NOTIFICATION_EVENT_ACTION, NotificationListener.NotificationAction.GET_ALL.get());

            LocalBroadcastManager.getInstance(context).sendBroadcast(getAllAction);
            updateNotification(context, null, NotificationAction.EMPTY);
        } else {
            removeNotification(context);
        }
    }

    /**
     * Stretches the app's logo to fill a 30x30 bitmap through setBounds. Any exception, such as a
     * package that is no longer installed, is logged and gives null, which leaves that icon slot
     * blank.
     */
    private static Bitmap getPackageLogo(PackageManager packageManager, String packageName) {
        try {
            Drawable drawableLogo = Utils.getPackageLogo(packageManager, packageManager.getApplicationInfo(packageName, 0));

            Bitmap tempBitmap = Bitmap.createBitmap(APP_LOGO_SIZE, APP_LOGO_SIZE, Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);

            drawableLogo.setBounds(0, 0, tempCanvas.getWidth(), tempCanvas.getHeight());
            drawableLogo.draw(tempCanvas);

            return tempBitmap;
        } catch (Exception e) {
            Logger.get().writeLog(CleanerNotification.class, LogLevel.ERROR, e);
        }

        return null;
    }

    private static void createNotification(Context context, boolean isSoundEnabled) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

        SharedPreferences sharedPreferences = context.getSharedPreferences(NotificationListener.NOTIFICATIONS_STORAGE_NAME, Context.MODE_PRIVATE);

        List<Notification> notifications = new ArrayList<>();

        // Every value in the store must be a JSON string, because each one is cast to String. The
        // list follows the map's iteration order and is not sorted by post time.
        for (Object notificationJSON : sharedPreferences.getAll().values()) {
            notifications.add(Notification.getFromJSON((String) notificationJSON));
        }

        // An empty store cancels the summary instead of showing a count of zero.
        if (notifications.size() == 0) {
            notificationManagerCompat.cancel(CLEANER_NOTIFICATION_ID);
            return;
        }

        Intent openAppIntent = new Intent(context, ActivityMain.class);
        openAppIntent.setAction(CLEAR_NOTIFICATIONS_ACTION_TYPE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, 0);

        PackageManager packageManager = context.getPackageManager();

        RemoteViews remoteViews = new RemoteViews(Application.packageName, R.layout.notification_cleaner_notification_view);
        // The count is the full number stored, even when it is above the five icons shown.
        remoteViews.setTextViewText(R.id.notificationsCount, Integer.toString(notifications.size()));
        remoteViews.setOnClickPendingIntent(R.id.notificationContent, pendingIntent);

        // The layout has five slots named icon0 to icon4, looked up by name at runtime. For
        // example, with 3 stored entries, icon0 to icon2 get logos and icon3 and icon4 are set to
        // null, so no slot keeps an old logo.
        for (int i = 0; i < 5; ++i) {
            if (notifications.size() > i) {
                remoteViews.setImageViewBitmap(
                        context.getResources().getIdentifier(String.format(Locale.US, "icon%d", i), "id", Application.packageName),
                        getPackageLogo(packageManager, notifications.get(i).packageName)
                );
            } else {
                remoteViews.setImageViewBitmap(
                        context.getResources().getIdentifier(String.format(Locale.US, "icon%d", i), "id", Application.packageName),
                        null
                );
            }
        }

        // setOngoing(true) and setAutoCancel(false) keep the summary from being swiped away or
        // dismissed by a tap. When isSoundEnabled is false, the sound is null and setOnlyAlertOnce
        // keeps redraws from alerting again.
        android.app.Notification notification = new NotificationCompat.Builder(context, CleanerNotification.CLEANER_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setContent(remoteViews)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSound(isSoundEnabled ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null)
                .setOnlyAlertOnce(!isSoundEnabled)
                .build();

        // On API 26 and above, the channel must exist before notify. Creating a channel with an ID
        // that already exists does not replace it, so its importance stays as it was first set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CLEANER_NOTIFICATION_CHANNEL, context.getString(R.string.notificationCleanerNotificationChannel), importance);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManagerCompat.notify(CLEANER_NOTIFICATION_ID, notification);
    }

    /**
     * Cancels only the summary and keeps the stored entries, so turning the toggle back on shows
     * them again.
     */
    private static void removeNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(CLEANER_NOTIFICATION_ID);
    }
}
