/*
 * Sets up and schedules the reminders. Constructing it seeds any missing showing times with the
 * current time and registers a receiver that marks an entry as shown on request. start() then
 * schedules NotificationWorker through WorkManager, while startLegacyScheduler() uses JobScheduler
 * from Lollipop on and an AlarmManager broadcast before it. It also owns the shared entry list and
 * the preference keys that NotificationWorker and ReminderExecutor read and write.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.work.Constraints;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import space.cleaner.junk.cleaner.cpuCooler.CPUCoolerFragment;
import space.cleaner.junk.cleaner.duplicatedPhotos.DuplicatedPhotosFragment;
import space.cleaner.junk.cleaner.favouriteTools.largeFiles.LargeFilesFragment;
import space.cleaner.junk.cleaner.junkCleaner.JunkCleanerFragment;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;

public class ReminderService
{
    /**
     * The API level from which the reminders are scheduled through JobScheduler.
     */
    public static final int SCHEDULER_VERSION = 21;
    /**
     * The receiver registered in the constructor listens for this action; the extra under
     * NOTIFICATION_REMINDER_LISTENER_TYPE_KEY must be a type's action string.
     */
    public static final String NOTIFICATION_REMINDER_LISTENER = "space.cleaner.NOTIFICATION_REMINDER_LISTENER";
    public static final String NOTIFICATION_REMINDER_LISTENER_TYPE_KEY = "NOTIFICATION_REMINDER_LISTENER_TYPE_KEY";

    protected static final String REMINDER_SERVICE_STORAGE = "space.cleaner.reminder_service";
    protected static final String REMINDER_LAST_NOTIFICATION_PRESENTATION_TIME_KEY = "lastNotificationPresentationTime";
    protected static final String REMINDER_LAST_NOTIFICATION_TYPE = "lastNotificationType";
    protected static final int REMINDER_EXECUTOR_ID = 1000;
    /**
     * 900,000 ms (15 minutes): the per-entry gap ReminderExecutor enforces; the next constant,
     * also 15 minutes, is the legacy job and alarm period.
     */
    protected static final long NOTIFICATION_DELAY =  15 * 60 * 1000;
    protected static final long NOTIFICATION_CHECK_TIMEOUT =  15 * 60 * 1000;

    protected static final long RARELY_NOTIFICATION_DELAY = 15 * 60 * 1000;

    /**
     * Both pickers return the first due entry, so the one built from JunkCleanerFragment is tried
     * first. Ids 1001 to 1004 also serve as the posted notification ids.
     */
    protected static final List<Notification> notifications = Arrays.asList(
            new Notification(1001, JunkCleanerFragment.getStaticNotificationDataInterface() , NOTIFICATION_DELAY),
            new Notification(1002, CPUCoolerFragment.getStaticNotificationDataInterface() , NOTIFICATION_DELAY),
            new Notification(1003, DuplicatedPhotosFragment.getStaticNotificationDataInterface() , NOTIFICATION_DELAY),
            new Notification(1004, LargeFilesFragment.getStaticNotificationDataInterface() , NOTIFICATION_DELAY));

    private final Context context;


    public ReminderService(Context context)
    {
        this.context = context;

        long currentTime = System.currentTimeMillis();
        for (Notification notification: notifications)
        {
            long notificationLastPresentation = notification.getLastPresentationTime(context);
            // Seeding with now makes an entry with no stored time wait its full gap before its
            // first reminder; left at 0, it would count as due at once.
            if (notificationLastPresentation == 0)
            {
                notification.savePresentationTime(context, currentTime);
            }
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(REMINDER_SERVICE_STORAGE, Context.MODE_PRIVATE);
        // contains is checked, rather than a default of 0, so an existing time is never
        // overwritten; on first run the global gap starts from now.
        if (!sharedPreferences.contains(REMINDER_LAST_NOTIFICATION_PRESENTATION_TIME_KEY))
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(REMINDER_LAST_NOTIFICATION_PRESENTATION_TIME_KEY, currentTime);
            editor.apply();
        }

        // Initialize broadcast receiver
        context.getApplicationContext().registerReceiver(new ReminderListener(), new IntentFilter(NOTIFICATION_REMINDER_LISTENER));
    }

    /**
     * Runs NotificationWorker every 16 minutes, above WorkManager's 15-minute minimum. The empty
     * constraints put no network or charging condition on it.
     */
    public void start(){
        Constraints constraints = new Constraints.Builder().build();
        PeriodicWorkRequest repeatingRequest = new PeriodicWorkRequest.Builder(NotificationWorker.class, 16, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance().enqueue(repeatingRequest);
    }

    public void startLegacyScheduler()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // JobScheduler usage
            ComponentName serviceName = new ComponentName(context, ReminderJobScheduler.class);
            // Scheduling with the fixed id 1000 replaces any job already scheduled under that id,
            // so repeated calls keep a single job.
            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(REMINDER_EXECUTOR_ID, serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                    .setRequiresCharging(false)
                    .setRequiresDeviceIdle(false)
                    .setPeriodic(NOTIFICATION_CHECK_TIMEOUT);

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (jobScheduler.schedule(jobInfoBuilder.build()) != JobScheduler.RESULT_SUCCESS)
            {
                Logger.get().writeLog(ReminderService.this,
                                      LogLevel.ERROR,
                                      "Can't start reminder scheduler");
            }
        }
        else
        {
            // AlarmManager usage
            Intent intent = new Intent(context, ReminderExecutor.class);

            // Inside this class, ReminderExecutor names the nested broadcast receiver below, not
            // the IntentService, hence getBroadcast. FLAG_UPDATE_CURRENT with the fixed request
            // code reuses one PendingIntent, so setting the alarm again replaces the earlier one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REMINDER_EXECUTOR_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first check comes 15 minutes from now on the elapsed-time clock, which keeps
            // counting during sleep, and the alarm wakes the device.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + NOTIFICATION_CHECK_TIMEOUT,
                    NOTIFICATION_CHECK_TIMEOUT,
                    pendingIntent);
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class ReminderJobScheduler extends JobService
    {

        @Override
        public boolean onStartJob(JobParameters params)
        {
            space.cleaner.junk.cleaner.main.reminder.ReminderExecutor.execute(this, params);
            // Returns true because the work finishes later on another thread, which then calls
            // jobFinished.
            return true;
        }

        @Override
        public boolean onStopJob(JobParameters params)
        {
            // Returns false, so a stopped run is not rescheduled; the next periodic run checks
            // again.
            return false;
        }
    }

    private class ReminderListener extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            if (bundle == null) return;

            String notificationAction = bundle.getString(NOTIFICATION_REMINDER_LISTENER_TYPE_KEY, "");
            // Extras without the key, or with an empty value, are ignored.
            if (notificationAction == null || notificationAction.equals("")) return;

            // Marks the first entry whose type action matches as shown, without posting anything.
            // This postpones that entry and, in ReminderExecutor's check, every entry.
            for (Notification notification : notifications)
            {
                NotificationData data = notification.getNotificationData(context);
                if (data.type.getAction().equals(notificationAction))
                {
                    space.cleaner.junk.cleaner.main.reminder.ReminderExecutor.onNotificationPresent(context, notification);
                    break;
                }
            }
        }
    }

    public static class ReminderExecutor extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Acts only below Lollipop, where this alarm is the scheduler; from Lollipop on,
            // JobScheduler drives ReminderExecutor instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                space.cleaner.junk.cleaner.main.reminder.ReminderExecutor.execute(context);
            }
        }
    }
}
