/*
 * Picks and posts the next due reminder for the older scheduling paths. An IntentService start, a
 * JobScheduler job through execute(JobService, JobParameters) or a direct simpleExecute call all
 * lead to publishNext. On a new thread, publishNext chooses the first due entry, posts it, updates
 * the stored times and, for a job, reports the job as finished. These are the same per-entry and
 * global times that ReminderService seeds and NotificationWorker writes.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.logger.Event;
import space.cleaner.junk.cleaner.logger.Logger;

public class ReminderExecutor extends IntentService
{
    public ReminderExecutor()
    {
        super("ReminderExecutor");
    }

    @Deprecated
    public static void execute(Context context)
    {
        Intent intent = new Intent(context, ReminderExecutor.class);
        // Starting the service queues onHandleIntent on the IntentService's worker thread.
        context.startService(intent);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static void execute(JobService service, JobParameters params)
    {
        // new Handler() needs a Looper on the calling thread; onStartJob runs on the main thread.
        // publishNext tells the service that the job is finished.
        new Handler().post(() -> publishNext(service, params));
    }

    public static void simpleExecute(Context context)
    {
        // Null params are fine here because jobFinished is only called when the context is a
        // JobService.
        publishNext(context, null);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // publishNext starts its own thread, so this returns before the reminder is posted.
        publishNext(this, null);
    }

    /**
     * ReminderService's listener also calls this to mark an entry as shown without posting it.
     * Moving the global time to now postpones every entry in getNextNotification, because that
     * check uses the later of the two times.
     */
    protected static void onNotificationPresent(Context context, Notification notification)
    {
        // save notification presentation time
        notification.savePresentationTime(context);

        // update global last notification presentation time
        SharedPreferences sharedPreferences = context.getSharedPreferences(ReminderService.REMINDER_SERVICE_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(ReminderService.REMINDER_LAST_NOTIFICATION_PRESENTATION_TIME_KEY);
        editor.putLong(ReminderService.REMINDER_LAST_NOTIFICATION_PRESENTATION_TIME_KEY, System.currentTimeMillis());
        editor.apply();
    }

    private static void publishNext(Context context, @Nullable JobParameters params)
    {
        new Thread(() ->
        {
            Notification notification = getNextNotification(context);
            if (notification != null)
            {
                publishNotification(context, notification);
            }
            // jobFinished with false asks JobScheduler not to retry this run; it is called whether
            // or not a reminder was posted.
            if (context instanceof JobService)
            {
                ((JobService) context).jobFinished(params, false);
            }
        }).start();
    }

    private static void publishNotification(Context context, @Nullable Notification notification) {
        if (notification == null) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(ReminderNotification.REMINDER_NOTIFICATION_CHANNEL,
                    context.getString(R.string.reminderNotificationChannel), NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }

        // публикуем уведомление
        notificationManager.notify(notification.getID(), ReminderNotification.get(context, notification));

        // пишем статистику
        Logger.get().writeEvent(context, Event.NOTIFICATION_SHOWED);

        onNotificationPresent(context, notification);
    }

    /**
     * Returns the first list entry whose delay has passed both since it was last shown and since
     * any reminder was last shown, or null when none is due.
     */
    @Nullable
    private static Notification getNextNotification(Context context)
    {
        long currentTime = System.currentTimeMillis();

        SharedPreferences sharedPreferences = context.getSharedPreferences(ReminderService.REMINDER_SERVICE_STORAGE,
                Context.MODE_PRIVATE);
        long lastNotificationTime = sharedPreferences.getLong(ReminderService.REMINDER_LAST_NOTIFICATION_PRESENTATION_TIME_KEY, 0);

        for (Notification notification : ReminderService.notifications)
        {
            long lastPresentationTime = Math.max(lastNotificationTime, notification.getLastPresentationTime(context));
            // With the 900,000 ms timeout: if any reminder was shown 10 minutes ago and this entry
            // 2 hours ago, the later time wins and 600,000 ms is under the timeout, so this entry
            // is not due. Once 15 minutes have passed since both times, it is returned.
            if (currentTime - lastPresentationTime >= notification.getPresentationTimeout())
            {
                return notification;
            }
        }
        return null;
    }
}
