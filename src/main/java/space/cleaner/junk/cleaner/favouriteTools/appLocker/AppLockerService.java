/*
 * Background service that polls about every 100 ms for the package most recently in use and reacts
 * only when it changes. It then checks whether that package is a key in the preferences file
 * written by AppLockerFragment, raises isPassboardPresented and logs when a protected app comes
 * up, and lowers the flag when the user moves to an unprotected one. getTopActivity finds the
 * package from usage stats of the last minute on Lollipop and later, and from the running task
 * list before that.
 */
package space.cleaner.junk.cleaner.favouriteTools.appLocker;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

import space.cleaner.junk.cleaner.Application;

public class AppLockerService extends Service {

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts empty so the first non-empty package seen triggers a check; an empty result from
     * getTopActivity matches it and does nothing.
     */
    private volatile String lastPresentedPackage = "";
    /**
     * Both fields are volatile because the scheduler thread writes them.
     */
    private volatile boolean isPassboardPresented = false;
    private ScheduledExecutorService executor;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The first start command creates a single-thread scheduler polling at a fixed 100 ms rate
        // with no initial delay; later ones keep it, and onDestroy stops it.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleAtFixedRate(this::checkRunningApps, 0, 100, TimeUnit.MILLISECONDS);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read, so a null one on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (executor != null) {
            // shutdownNow cancels the repeating poll and interrupts a run in progress.
            executor.shutdownNow();
        }
        super.onDestroy();
    }


    public void checkRunningApps() {
        final String topActivity = getTopActivity(getApplicationContext());
        // Staying in the same app gives the same package every 100 ms, so the preferences are read
        // only on a change.
        if(!topActivity.equals(lastPresentedPackage)) {
            lastPresentedPackage = topActivity;
            final SharedPreferences preferences = getSharedPreferences(AppLockerFragment.PROTECTED_PACKAGES, MODE_PRIVATE);
            // The app's own package never counts as locked, even if it was chosen in the list.
            if(!topActivity.equals(Application.packageName) &&
                    preferences.contains(topActivity)) {
                Log.d("#DEBUG", "App is locked");
                isPassboardPresented = true;

            } else if(isPassboardPresented) {
                // Reached only when leaving a protected app for an unprotected one, since the flag
                // is otherwise already false.
                Log.d("#DEBUG", "Removing passboard");
                isPassboardPresented = false;
            }
        }
    }

    public static String getTopActivity(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        String topActivity = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            long time = System.currentTimeMillis();
            final UsageStatsManager usm = (UsageStatsManager) context.getSystemService(USAGE_STATS_SERVICE);
            // Looks back 60 seconds (1000 * 60 ms) from now.
            final List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60, time);
            long lastTimeUsed = 0;
            for(final UsageStats usageStats: stats) {
                // Keeps the entry with the latest timestamp, skipping the app itself: A at 1000
                // and B at 1500 give B; a tie keeps the earlier entry.
                if(!usageStats.getPackageName().equals(Application.packageName) &&
                        usageStats.getLastTimeStamp() > lastTimeUsed){
                    lastTimeUsed = usageStats.getLastTimeStamp();
                    topActivity = usageStats.getPackageName();
                }
            }
        }else{
            // Asks for one task only, the one in front.
            final List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            topActivity = taskInfo.get(0).topActivity.getPackageName();
        }
        return topActivity;
    }
}
