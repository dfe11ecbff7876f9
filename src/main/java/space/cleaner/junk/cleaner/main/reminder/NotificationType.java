/*
 * Lists the reminder kinds, each tied to the action string that ReminderNotification puts on the
 * tap intent. Parceling writes only that string.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.os.Parcel;
import android.os.Parcelable;

public enum NotificationType implements Parcelable
{
    JUNK_CLEANER(ReminderNotification.JUNK_NOTIFICATION_ACTION_TYPE),
    LARGE_FILES(ReminderNotification.LARGE_FILES_NOTIFICATION_ACTION_TYPE),
    DUPLICATED_PHOTOS(ReminderNotification.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE),
    CPU_COOLER(ReminderNotification.CPU_COOLER_NOTIFICATION_ACTION_TYPE);

    /**
     * Rebuilds a constant from the action string written by writeToParcel.
     */
    public static final Parcelable.Creator<NotificationType> CREATOR =
            new Parcelable.Creator<NotificationType>()
            {
                @Override
                public NotificationType createFromParcel(Parcel source)
                {
                    return NotificationType.fromParcel(source);
                }

                @Override
                public NotificationType[] newArray(int size)
                {
                    return new NotificationType[size];
                }

            };

    private final String action;

    NotificationType(String action) {
        this.action = action;
    }

    public String getAction()
    {
        return action;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(action);
    }

    private static NotificationType fromParcel(Parcel source)
    {
        String action = source.readString();
        // Linear search over all constants. For example, a parcel holding
        // CPU_COOLER_NOTIFICATION_ACTION_TYPE yields CPU_COOLER, while a string that matches no
        // constant, including null, gives null.
        for (NotificationType type: NotificationType.values())
        {
            if (type.action.equals(action))
            {
                return type;
            }
        }

        return null;
    }
}
