package space.cleaner.junk.cleaner;

import androidx.work.impl.WorkManagerImpl;

/**
 * Robolectric creates the Application anew for every test while WorkManager's singleton survives
 * in the same class loader; it is dropped here so the app's onCreate can initialise it again.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        WorkManagerImpl.setDelegate(null);
        super.onCreate();
        // The reminder's worker, also one left running by an earlier test, binds the duplicate
        // finder: Robolectric hands its binder only when told it.
        Robo.bindDuplicatesFinder();
    }
}
