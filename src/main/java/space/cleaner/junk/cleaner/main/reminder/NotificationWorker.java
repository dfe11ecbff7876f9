/*
 * Runs as a periodic WorkManager job that posts at most one reminder per run. On Android O and
 * later, each run first makes sure the high-importance channel exists. It then walks
 * ReminderService.notifications in order and takes the first entry whose type-specific interval
 * has passed and whose checker allows it. The chosen entry is posted through ReminderNotification,
 * and the entry time, the global time and the type are recorded. Analytics events are reported
 * when a run starts, when it finds a reminder or none, and for each chosen type.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.yandex.metrica.YandexMetrica;

import java.text.SimpleDateFormat;
import java.util.Date;

import space.cleaner.junk.cleaner.R;

public class NotificationWorker extends Worker {
    public NotificationWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams)  {
        super(appContext, workerParams);
    }

    @Override
    @NonNull
    public Result doWork() {
        YandexMetrica.reportEvent("ReminderStart");
        showNotification();
        // Success is returned whether or not a reminder was posted, so the periodic schedule
        // carries on unchanged.
        return Result.success();
    }


    private void showNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(ReminderNotification.REMINDER_NOTIFICATION_CHANNEL, getApplicationContext().
                    getString(R.string.reminderNotificationChannel), NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel that already exists only updates its name and keeps its other
            // settings, so this can run on every pass.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = getNotification();
        if (notification == null){
            YandexMetrica.reportEvent("NullNotification");
            return;
        } else {
            YandexMetrica.reportEvent("OkNotification");
        }

        // The entry's id is used as the notification id, so posting the same entry again replaces
        // its earlier notification.
        notificationManager.notify(notification.getID(), ReminderNotification.get(getApplicationContext(), notification));
        onNotificationPresent(getApplicationContext(), notification);
    }

    private android.app.Notification getFakeNotification(){
        String currentDateTimeString = SimpleDateFormat.getDateTimeInstance().format(new Date());
        android.app.Notification notificationB = new NotificationCompat.Builder(getApplicationContext(), "my_channel_01")
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle("Booster")
                .setContentText("Need boost: " + currentDateTimeString)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();
        return notificationB;
    }

    /**
     * Here Notification is the package's reminder entry, not android.app.Notification. Entries are
     * tested in list order and the first due one is returned, so list order sets priority.
     */
    private Notification getNotification(){
        getLastNotificationType(getApplicationContext());
        for (Notification notificationTmp: ReminderService.notifications){
            NotificationData data = notificationTmp.getNotificationData(getApplicationContext());
            long lastPresentationTime = notificationTmp.getLastPresentationTime(getApplicationContext());
            long currentTime = new Date().getTime();

            // three hours in milliseconds
            long interval = 3 * 60 * 60 * 1000;
            // check() runs for every entry visited, before its type is tested, so an entry that is
            // not picked can still have its description replaced.
            String checkResult = data.check();
            // A checker's text is what its reminder tells.
            if (checkResult != null) data.description = checkResult;
            switch (data.type){
                case JUNK_CLEANER:
                    // Junk reminders need only the time test. With interval 10,800,000 ms, one
                    // last shown 4 hours ago (14,400,000 ms) is due and one shown 2 hours ago is
                    // not. A stored time of 0 also counts as due.
                    if ((currentTime - lastPresentationTime) >= interval || lastPresentationTime == 0){
                        YandexMetrica.reportEvent("JunkNotification");
                        return notificationTmp;
                    }
                    break;
                case CPU_COOLER:
                    if (((currentTime - lastPresentationTime) >= (interval) || lastPresentationTime == 0) && checkResult != null){
                        YandexMetrica.reportEvent("CPUNotification");
                        return notificationTmp;
                    }
                    break;
                case LARGE_FILES:
                    // 24 * interval is 259,200,000 ms, so file and photo reminders wait 72 hours
                    // and also need a non-null check result.
                    if (((currentTime - lastPresentationTime) >= (24 * interval) || lastPresentationTime == 0)  && checkResult != null){
                        YandexMetrica.reportEvent("LargeFilesNotification");
                        return notificationTmp;
                    }
                    break;
                case DUPLICATED_PHOTOS:
                    if (((currentTime - lastPresentationTime) >= (24 * interval)  || lastPresentationTime == 0) && checkResult != null){
                        YandexMetrica.reportEvent("DuplicatedPhotosNotification");
                        return notificationTmp;
                    }
                    break;
                default: break;
            }
        }
        return null;
    }

    /**
     * Unlike the ReminderExecutor version, this also stores the type's enum name as the last shown
     * type.
     */
    private void onNotificationPresent(Context context, Notification notification)
    {
        // save notification presentation time
        notification.savePresentationTime(context);

        // update global last notification presentation time and last notification presentation type
        SharedPreferences sharedPreferences = context.getSharedPreferences(ReminderService.REMINDER_SERVICE_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(ReminderService.REMINDER_LAST_NOTIFICATION_PRESENTATION_TIME_KEY);
        editor.putLong(ReminderService.REMINDER_LAST_NOTIFICATION_PRESENTATION_TIME_KEY, System.currentTimeMillis());
        editor.putString(ReminderService.REMINDER_LAST_NOTIFICATION_TYPE, notification.getNotificationData(context).type.toString());
        editor.apply();
    }

    /**
     * Returns null when no type has been stored yet.
     */
    private String getLastNotificationType(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(ReminderService.REMINDER_SERVICE_STORAGE, Context.MODE_PRIVATE);
        return sharedPreferences.getString(ReminderService.REMINDER_LAST_NOTIFICATION_TYPE, null);
    }

}
