/*
 * Returns reminder text or null; NotificationWorker posts CPU, photo and file reminders only when
 * it is non-null.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.support.annotation.Nullable;

public interface IReminderChecker {
    @Nullable
    String check();
}
