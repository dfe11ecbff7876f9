/*
 * Checks the reminder notifications: which one is posted when, what its view shows and where
 * tapping it leads. It covers both the WorkManager worker that the main activity enqueues and the
 * JobScheduler path. Every decision turns on the per-type lastPresentationTime in the
 * reminder_notification preferences; shownAgo sets it relative to now and shownAt reads it back.
 * The worker records its choice as lastNotificationType in reminder_service. The CPU check reads
 * the thermal file written here, and the After method deletes it so each test starts with no
 * thermal reading.
 */
package space.cleaner.junk.cleaner.main.reminder;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.Robo;
import space.cleaner.junk.cleaner.junkCleaner.JunkCleanerFragment;
import space.cleaner.junk.cleaner.main.ActivityMain;
import space.cleaner.junk.cleaner.main.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * One hour in milliseconds, 3,600,000; every reminder delay in these tests is a multiple of
     * it.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    /**
     * A relative path, so it resolves against the test process's working directory.
     */
    private final File thermalFile = new File("sys/class/thermal/thermal_zone0/temp");

    @After
    public void removeThermalFile() {
        thermalFile.delete();
    }

    /**
     * Stores now minus millis, so shownAgo(type, HOUR) means last shown one hour ago.
     */
    private void shownAgo(String type, long millis) {
        context.getSharedPreferences("space.cleaner.reminder_notification", Context.MODE_PRIVATE).edit()
                .putLong(type + ".lastPresentationTime", System.currentTimeMillis() - millis).apply();
    }

    private long shownAt(String type) {
        return context.getSharedPreferences("space.cleaner.reminder_notification", Context.MODE_PRIVATE)
                .getLong(type + ".lastPresentationTime", 0);
    }

    /**
     * Inflates the notification's custom RemoteViews so a label's text can be read.
     */
    private static String text(android.app.Notification notification, int id) {
        View content = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        return ((TextView) content.findViewById(id)).getText().toString();
    }

    @Test
    public void dueJunkReminderIsPostedAndOpensTheJunkCleaner() throws Exception {
        // Three hours and one second back, just past the three-hour wait for the junk reminder.
        shownAgo("JUNK_CLEANER", 3 * HOUR + 1000);
        ActivityMain main = Robo.startMain();
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag(NotificationWorker.class.getName()).get();
        // Starting the main activity leaves exactly one work entry tagged with the worker's class
        // name.
        assertEquals(1, work.size());

        Robo.idleUntil(() -> shadowOf(manager).getNotification(1001) != null);
        android.app.Notification reminder = shadowOf(manager).getNotification(1001);
        assertEquals(context.getString(R.string.junkCleanerTitle), text(reminder, R.id.notificationTitle));
        assertEquals(context.getString(R.string.junkCleanNotificationTicker), text(reminder, R.id.notificationDescription));
        assertEquals(context.getString(R.string.junkCleanNotificationButton), text(reminder, R.id.notificationButton));
        // Posting also moves the junk lastPresentationTime to within the last hour.
        Robo.idleUntil(() -> System.currentTimeMillis() - shownAt("JUNK_CLEANER") < HOUR);

        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        // A tap leads to SplashScreen, which then starts the next activity; that intent opens the
        // main activity, which must show the junk cleaner.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, tap).setup().get();
        Intent[] next = new Intent[1];
        Robo.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        ActivityMain opened = Robo.startMain(next[0]);
        Robo.shown(Robo.page(opened, 0), JunkCleanerFragment.class);
    }

    /**
     * Runs doWork with hand-built parameters on its own thread and waits for it to end. It returns
     * the stored lastNotificationType, which keeps its value from earlier runs in the same test
     * and is null only if nothing was ever recorded.
     */
    private String runWorker() {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        NotificationWorker worker = new NotificationWorker(context, parameters);
        Thread run = new Thread(worker::doWork);
        run.start();
        Robo.idleUntil(() -> !run.isAlive());
        return context.getSharedPreferences("space.cleaner.reminder_service", Context.MODE_PRIVATE).getString("lastNotificationType", null);
    }

    @Test
    public void workerPostsTheFirstReminderThatIsDue() throws Exception {
        Robo.installApp("com.example.game", "Game", 10);
        for (String type : new String[]{"JUNK_CLEANER", "CPU_COOLER", "DUPLICATED_PHOTOS", "LARGE_FILES"}) {
            shownAgo(type, HOUR);
        }
        // Nothing is due within the hour, whatever the checks find.
        assertNull(runWorker());

        // The CPU reminder needs a hot CPU as well as three hours.
        shownAgo("CPU_COOLER", 3 * HOUR + 1000);
        assertNull(runWorker());
        thermalFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(thermalFile)) {
            // The file holds 75000, and the CPU reminder text checked below is built with 75.
            writer.write("75000\n");
        }
        assertEquals("CPU_COOLER", runWorker());
        assertEquals(context.getString(R.string.cpuCoolerNotificationTicker, 1, 75),
                text(shadowOf(manager).getNotification(1002), R.id.notificationDescription));

        // Large files wait 72 hours, and only when there are some.
        try (RandomAccessFile big = new RandomAccessFile(Robo.writeFile(new File(Environment.getExternalStorageDirectory(), "big.bin"), 1), "rw")) {
            // 11 × 1024 × 1024 = 11,534,336 bytes, reached with setLength after a one-byte write.
            big.setLength(11 * 1024 * 1024);
        }
        shownAgo("LARGE_FILES", 71 * HOUR);
        // At 71 hours the large-files reminder is not yet due, so the CPU reminder is chosen
        // again.
        assertEquals("CPU_COOLER", runWorker());
        shownAgo("LARGE_FILES", 73 * HOUR);
        assertEquals("LARGE_FILES", runWorker());

        // Junk comes first once its three hours are up.
        shownAgo("JUNK_CLEANER", 3 * HOUR + 1000);
        shownAgo("LARGE_FILES", 73 * HOUR);
        // Junk and large files are both due, and junk is chosen.
        assertEquals("JUNK_CLEANER", runWorker());
    }

    @Test
    public void jobSchedulerPathPublishesTheJunkReminderOnceItsDelayHasPassed() {
        // Schedules a job with id 1000 whose service is ReminderJobScheduler.
        new ReminderService(context).startLegacyScheduler();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        assertEquals(ReminderService.ReminderJobScheduler.class.getName(),
                scheduler.getPendingJob(1000).getService().getClassName());

        // The junk reminder and the service's last presentation are both set one hour back.
        shownAgo("JUNK_CLEANER", HOUR);
        context.getSharedPreferences("space.cleaner.reminder_service", Context.MODE_PRIVATE).edit()
                .putLong("lastNotificationPresentationTime", System.currentTimeMillis() - HOUR).apply();
        ReminderService.ReminderJobScheduler job = Robolectric.setupService(ReminderService.ReminderJobScheduler.class);
        // onStartJob returns true, so the work goes on after it returns; the notification and
        // jobFinished follow later.
        assertTrue(job.onStartJob(null));
        Robo.idleUntil(() -> shadowOf(manager).getNotification(1001) != null);
        // The job tells the system it is done, so its wakelock goes.
        Robo.idleUntil(() -> shadowOf(job).getIsJobFinished());
    }
}
