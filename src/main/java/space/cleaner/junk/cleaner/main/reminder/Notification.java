/*
 * Describes one reminder entry: a notification id, a source of display data, a minimum gap between
 * showings, and its last showing time kept in a private preferences file. The time is stored under
 * a key built from the data's type, so stored entries are told apart by type rather than by id.
 * The schedulers read this time to decide whether the entry is due and write it after posting.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

class Notification
{
    private static final String REMINDER_NOTIFICATION_TYPE_KEY = "lastPresentationTime";
    private static final String REMINDER_NOTIFICATION_DATA = "space.cleaner.reminder_notification";

    private final int id;
    @NotNull
    private final INotificationData dataInterface;
    private final long presentationTimeout;
    /**
     * Filled by the first getNotificationData call and reused afterwards, so a change to its
     * mutable description stays for later calls on this object.
     */
    private NotificationData notificationData = null;

    Notification(int id, @NotNull INotificationData dataInterface, long presentationTimeout)
    {
        this.id = id;
        this.dataInterface = dataInterface;
        this.presentationTimeout = presentationTimeout;
    }

    int getID()
    {
        return id;
    }

    long getPresentationTimeout()
    {
        return presentationTimeout;
    }

    long getLastPresentationTime(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(REMINDER_NOTIFICATION_DATA, Context.MODE_PRIVATE);
        // Returns 0 when no time has been stored for this type yet.
        return sharedPreferences.getLong(getNotificationStorageKey(context), 0);
    }

    void savePresentationTime(Context context)
    {
        savePresentationTime(context, System.currentTimeMillis());
    }

    void savePresentationTime(Context context, long presentationTime)
    {
        String notificationKey = getNotificationStorageKey(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences(REMINDER_NOTIFICATION_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(notificationKey);
        editor.putLong(notificationKey, presentationTime);
        editor.apply();
    }

    NotificationData getNotificationData(Context context)
    {
        if (notificationData == null)
        {
            notificationData = dataInterface.getNotificationData(context);
        }

        return notificationData;
    }

    private String getNotificationStorageKey(Context context)
    {
        NotificationData data = dataInterface.getNotificationData(context);
        // For type JUNK_CLEANER this gives the key JUNK_CLEANER.lastPresentationTime; Locale.US
        // keeps the formatting the same whatever the device locale.
        return String.format(Locale.US, "%s.%s", data.type, REMINDER_NOTIFICATION_TYPE_KEY);
    }
}
