/*
 * Supplies one reminder entry's display data; Notification caches the first result.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.content.Context;

public interface INotificationData
{
    NotificationData getNotificationData(Context context);
}
