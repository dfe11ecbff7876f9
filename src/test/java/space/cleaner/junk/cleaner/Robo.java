package space.cleaner.junk.cleaner;

import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zaldarex.duplicatesfinder.service.DuplicateFinderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import space.cleaner.junk.cleaner.main.ActivityMain;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers for driving the app under Robolectric: the main looper runs only when a test idles it,
 * while the tools' jobs run on their own threads.
 */
public final class Robo {
    /**
     * Holds static helpers only; the private constructor prevents instances.
     */
    private Robo() {
    }

    /**
     * Runs the main looper until the condition holds, failing after twenty seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        // The limit is measured in wall-clock time, since the jobs on background threads run in
        // real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met on the last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                fail("Condition not reached in time");
            }
            try {
                // Gives the background threads time to post their results to the looper.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt from withinTenSeconds ends up here, which lets a hung wait fail
                // instead of blocking.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper for the given wall-clock time while background threads keep working.
     */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the steps; steps that hang are freed after ten seconds, so the test fails instead of
     * hanging.
     */
    public static void withinTenSeconds(Runnable steps) throws InterruptedException {
        Thread main = Thread.currentThread();
        AtomicBoolean hung = new AtomicBoolean();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(10000);
                hung.set(true);
                // Frees steps blocked in an interruptible wait, such as the sleep in idleUntil.
                main.interrupt();
            } catch (InterruptedException ignored) {
            }
        });
        watchdog.start();
        try {
            steps.run();
        } finally {
            watchdog.interrupt();
            // Stopping and joining the watchdog first means it can never interrupt this thread
            // after the method returns.
            watchdog.join();
        }
        // Fails even when the interrupted steps returned normally.
        assertFalse("The steps hung", hung.get());
    }

    /**
     * Robolectric hands a bound service's binder only when told it; the app binds the duplicate
     * finder, as a phone would, to a real instance.
     */
    public static void bindDuplicatesFinder() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Maps the service's component to the binder of a service that has been set up, so
        // bindService connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DuplicateFinderService.class),
                Robolectric.setupService(DuplicateFinderService.class).onBind(new Intent()));
    }

    public static ActivityMain startMain(Intent intent) {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        // Runs the work the activity posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static ActivityMain startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class));
    }

    /**
     * The page fragment of the main activity's pager at the given position.
     */
    public static Fragment page(ActivityMain activity, int position) {
        // Pages are the fragments whose view holds a menuFrame, taken in the manager's order. If
        // none exists at that position, this throws.
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getView() != null && f.getView().findViewById(R.id.menuFrame) != null)
                .skip(position).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * The screen of the given type among those a fragment shows in its menuFrame, once it is there.
     */
    public static <T extends Fragment> T shown(Fragment host, Class<T> type) {
        FragmentManager manager = host.getChildFragmentManager();
        idleUntil(() -> find(manager, type) != null);
        return find(manager, type);
    }

    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        // A fragment counts only once its view exists, so callers can read views from it.
        return manager.getFragments().stream().filter(f -> type.isInstance(f) && f.getView() != null)
                .map(type::cast).findFirst().orElse(null);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }

    public static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the list out and returns the view of the row at the position.
     */
    public static View row(RecyclerView list, int position) {
        // An exact 480 by 4000 layout makes rows exist. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Installs a non-system app whose apk holds the given number of bytes.
     */
    public static PackageInfo installApp(String packageName, String label, int apkBytes) throws IOException {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), packageName + ".apk");
        // The apk is a file of that many zero bytes in the cache directory. Its path becomes the
        // app's source dir.
        writeFile(apk, apkBytes);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        // The label comes from nonLocalizedLabel, so no resource lookup is needed.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Gives an installed app the sizes the storage stats service reports for it.
     */
    public static void storageStats(String packageName, long appBytes, long dataBytes, long cacheBytes) {
        // StorageStats has no public constructor. Its fields are set by reflection, so their names
        // must match the framework's.
        StorageStats stats = ReflectionHelpers.callConstructor(StorageStats.class);
        ReflectionHelpers.setField(stats, "codeBytes", appBytes);
        ReflectionHelpers.setField(stats, "dataBytes", dataBytes);
        ReflectionHelpers.setField(stats, "cacheBytes", cacheBytes);
        StorageStatsManager manager = RuntimeEnvironment.getApplication().getSystemService(StorageStatsManager.class);
        shadowOf(manager).addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
    }

    public static File writeFile(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }
}
