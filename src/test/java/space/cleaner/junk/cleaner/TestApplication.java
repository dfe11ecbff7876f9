package space.cleaner.junk.cleaner;

import android.support.v4.content.LocalBroadcastManager;

import androidx.work.impl.WorkManagerImpl;

import com.zaldarex.duplicatesfinder.DuplicatesFinder;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric creates the Application anew for every test while the singletons of WorkManager,
 * LocalBroadcastManager and the duplicates finder survive in the same class loader; they are
 * dropped here, so each test starts as the app does on a phone.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DuplicatesFinder.class, "instance", null);
        super.onCreate();
        // The reminder's worker, also one left running by an earlier test, binds the duplicate
        // finder: Robolectric hands its binder only when told it.
        Robo.bindDuplicatesFinder();
    }
}
