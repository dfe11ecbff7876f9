package space.cleaner.junk.cleaner;

import android.support.v4.content.LocalBroadcastManager;

import androidx.work.impl.WorkManagerImpl;

import com.zaldarex.duplicatesfinder.DuplicatesFinder;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import space.cleaner.junk.cleaner.duplicatedPhotos.DuplicatedPhotosFragment;
import space.cleaner.junk.cleaner.main.reminder.ReminderService;

/**
 * Robolectric creates the Application anew for every test while the singletons of WorkManager,
 * LocalBroadcastManager and the duplicates finder, the photos screen's bound finder and its search
 * permit, and the reminders' data, survive in the same class loader; they are dropped here, so
 * each test starts as the app does on a phone.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DuplicatesFinder.class, "instance", null);
        ReflectionHelpers.setStaticField(DuplicatedPhotosFragment.class, "duplicatesFinderService", null);
        // A fresh permit each test: one left taken by a search cut off in the last test would keep
        // this test's search waiting.
        ReflectionHelpers.setStaticField(DuplicatedPhotosFragment.class, "searchingSemaphore", new Semaphore(1));
        // The reminders list itself outlives the test; only each entry's data is cleared.
        for (Object reminder : ReflectionHelpers.<List<?>>getStaticField(ReminderService.class, "notifications")) {
            ReflectionHelpers.setField(reminder, "notificationData", null);
        }
        // The app's own setup runs after the reset, so it builds new singletons rather than
        // reusing the last test's.
        super.onCreate();
        // The reminder's worker binds the duplicate finder: Robolectric hands its binder only
        // when told it.
        Robo.bindDuplicatesFinder();
    }

    /**
     * Robolectric ends each test here: the reminders' worker takes no more work, and one that is
     * running is interrupted until it ends (a framework call may swallow an interrupt), so that it
     * does not bind into the next test.
     */
    @Override
    public void onTerminate() {
        ExecutorService workers = (ExecutorService) WorkManagerImpl.getInstance(this).getConfiguration().getExecutor();
        // shutdownNow is repeated until the pool ends, since the running worker may swallow one
        // interrupt.
        Robo.idleUntil(() -> {
            workers.shutdownNow();
            return workers.isTerminated();
        });
        super.onTerminate();
    }
}
