/*
 * Holds the icon and texts a reminder shows, tagged with its type; each subclass supplies check()
 * through IReminderChecker.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.graphics.drawable.Drawable;

public abstract class NotificationData implements IReminderChecker
{
    public final NotificationType type;
    public final Drawable icon;
    public final String title;
    /**
     * Not final so that NotificationWorker can replace it with the text check() returns.
     */
    public String description;
    public final String buttonText;

    public NotificationData(NotificationType type,
                            Drawable icon,
                            String title,
                            String description,
                            String buttonText)
    {
        this.type = type;
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.buttonText = buttonText;
    }
}
