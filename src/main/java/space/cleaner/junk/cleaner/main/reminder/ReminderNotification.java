/*
 * Holds the action strings of the reminder types and the channel id, and builds the Android
 * notification for an entry. The result shows a custom layout filled from the entry's
 * NotificationData and, when tapped, opens SplashScreen with the type's action.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import space.cleaner.junk.cleaner.Application;
import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.main.SplashScreen;
import space.cleaner.junk.cleaner.utils.Utils;

public class ReminderNotification
{
    public static final String CPU_COOLER_NOTIFICATION_ACTION_TYPE = "space.cleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE";
    public static final String DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE = "space.cleaner.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE";
    public static final String JUNK_NOTIFICATION_ACTION_TYPE = "space.cleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE";
    public static final String LARGE_FILES_NOTIFICATION_ACTION_TYPE = "space.cleaner.LARGE_FILES_NOTIFICATION_ACTION_TYPE";
    /**
     * NotificationWorker and ReminderExecutor create the channel under this id.
     */
    static final String REMINDER_NOTIFICATION_CHANNEL = "space.cleaner.junk_cleaner.notification";

    static android.app.Notification get(Context context, Notification notification)
    {
        NotificationData data = notification.getNotificationData(context);

        Intent intent = new Intent(context, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The action is the only thing on the intent that tells the opened screen which reminder
        // was tapped. Intents with different actions are not equal, so each type gets its own
        // PendingIntent even though all share request code 0.
        intent.setAction(data.type.getAction());
        
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Icon, title, description and button text all go into the custom layout. No separate
        // click intent is set on the button view here, so a tap on it falls to the content intent.
        RemoteViews remoteViews = new RemoteViews(Application.packageName, R.layout.notification_view);
        remoteViews.setImageViewBitmap(R.id.notificationIcon, Utils.drawableToBitmap(data.icon));
        remoteViews.setTextViewText(R.id.notificationTitle, data.title);
        remoteViews.setTextViewText(R.id.notificationDescription, data.description);
        remoteViews.setTextViewText(R.id.notificationButton, data.buttonText);

        // Auto-cancel removes the notification once it is tapped. The sound set here applies
        // before Android O; from O on, the channel decides the sound.
        return new NotificationCompat.Builder(context, REMINDER_NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.broom_icon)
                .setLargeIcon(Utils.drawableToBitmap(data.icon))
                .setContent(remoteViews)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();
    }
}
