/*
 * Drives the junk cleaner screen under Robolectric. Apps, storage figures and files are set up
 * through Robo, then the main activity starts, and the fragment's rows, labels and clean button
 * are checked against the sizes that setup implies. open is the shared way in: it clicks the junk
 * button on page 0 and waits for the scan to finish before anything is read. The cache tests build
 * Junks.CacheJunk directly and run scan and clean on a worker thread, waiting for it to end. The
 * last test binds groups into a tiny RecyclerView to force rows to be reused.
 */
package space.cleaner.junk.cleaner.junkCleaner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.Robo;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionFragment;
import space.cleaner.junk.cleaner.main.ActivityMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JunkCleanerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Returns only once the loading bar is GONE, so callers read sizes and rows after the scan has
     * finished rather than racing it.
     */
    private JunkCleanerFragment open(ActivityMain activity) {
        activity.findViewById(R.id.junkButton).performClick();
        JunkCleanerFragment junk = Robo.shown(Robo.page(activity, 0), JunkCleanerFragment.class);
        Robo.idleUntil(() -> junk.getView().findViewById(R.id.junksLoadingBar).getVisibility() == View.GONE);
        return junk;
    }

    @Test
    public void scanListsMemoryAndOldApksThenCleansTheCheckedGroups() throws Exception {
        File external = Environment.getExternalStorageDirectory();
        Robo.installApp("com.example.game", "Game", 10);
        Robo.storageStats("com.example.game", 1000, 0, 0);
        Robo.writeFile(new File(external, "Android/data/com.example.game/files/save.dat"), 10);
        Robo.installApp("com.example.maps", "Maps", 10);
        Robo.storageStats("com.example.maps", 500, 0, 0);
        Robo.writeFile(new File(external, "Android/data/com.example.maps/files/tiles/1.png"), 20);
        Robo.installApp("com.example.empty", "Empty", 10);
        Robo.storageStats("com.example.empty", 700, 0, 0);
        File emptyFolder = new File(external, "Android/data/com.example.empty/files");
        emptyFolder.mkdirs();
        // This file lies in the cache folder, outside every files folder, and the test expects it
        // to survive cleaning.
        File gameCache = Robo.writeFile(new File(external, "Android/data/com.example.game/cache/keep.dat"), 10);
        // 2048 bytes is exactly 2.00 KB, so the APK row's label involves no rounding.
        File apk = Robo.writeFile(new File(external, "Download/old/game.apk"), 2048);

        ActivityMain activity = Robo.startMain();
        Fragment main = Robo.page(activity, 0);
        JunkCleanerFragment junk = open(activity);

        RecyclerView groups = junk.getView().findViewById(R.id.junksList);
        // Two groups are expected, memory then old APKs; the memory figure is 1000 + 500 = 1500
        // bytes, and 1500 / 1024 rounds to the 1.46 KB checked below.
        assertEquals(2, groups.getAdapter().getItemCount());
        View memoryRow = Robo.row(groups, 0);
        assertEquals(context.getString(R.string.cleanMemoryBlockText), Robo.text(memoryRow, R.id.junkTitle));
        // Game and maps, not the app whose files folder is empty.
        assertEquals("1.46 KB", Robo.text(memoryRow, R.id.junkSizeLabel));
        View apkRow = Robo.row(groups, 1);
        assertEquals(context.getString(R.string.cleanOldAPKText), Robo.text(apkRow, R.id.junkTitle));
        assertEquals("2.00 KB", Robo.text(apkRow, R.id.junkSizeLabel));
        CheckBox apkCheckbox = apkRow.findViewById(R.id.junkCheckbox);
        // The APK group starts unchecked, so the clean button counts only the memory group while
        // the header counts both.
        assertFalse(apkCheckbox.isChecked());
        // The header total is 1500 + 2048 = 3548 bytes, and 3548 / 1024 = 3.46; the number and the
        // unit sit in separate labels.
        assertEquals("3.46", Robo.text(junk, R.id.junkSizeTitleLabel));
        assertEquals("KB", Robo.text(junk, R.id.junkMeasureTitleLabel));
        Button clean = junk.getView().findViewById(R.id.cleanButton);
        assertEquals(context.getString(R.string.junkCleanerButtonText, "1.46 KB"), clean.getText().toString());

        SharedPreferences reminders = context.getSharedPreferences("space.cleaner.reminder_notification", Context.MODE_PRIVATE);
        // A known old presentation time lets the test see the junk reminder time move forward
        // after cleaning.
        reminders.edit().putLong("JUNK_CLEANER.lastPresentationTime", 1000).apply();
        apkCheckbox.setChecked(true);
        // Checking the box updates the button at once to the 3.46 KB sum of both groups.
        assertEquals(context.getString(R.string.junkCleanerButtonText, "3.46 KB"), clean.getText().toString());
        clean.performClick();
        CompletionFragment completion = Robo.shown(main, CompletionFragment.class);
        assertFalse(apk.exists());
        // Cleaning empties the files folders of game and maps but keeps the folders themselves.
        assertEquals(0, new File(external, "Android/data/com.example.game/files").list().length);
        assertEquals(0, new File(external, "Android/data/com.example.maps/files").list().length);
        assertTrue(gameCache.exists());
        assertTrue(emptyFolder.exists());
        assertEquals(context.getString(R.string.junkCleaningCompleteTitle, "3.46 KB"), Robo.text(completion, R.id.completionMessage));
        // Cleaning broadcasts the reminder listener action with the junk cleaner type as its
        // extra; the next wait checks that the broadcast was acted on.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                "space.cleaner.NOTIFICATION_REMINDER_LISTENER".equals(intent.getAction())
                        && "space.cleaner.JUNK_CLEANER_NOTIFICATION_ACTION_TYPE".equals(intent.getStringExtra("NOTIFICATION_REMINDER_LISTENER_TYPE_KEY"))));
        // The reminder service hears it and counts the junk reminder from now.
        Robo.idleUntil(() -> reminders.getLong("JUNK_CLEANER.lastPresentationTime", 0) > 1000);

        // The completion screen goes back to the main screen.
        Robo.click(completion, R.id.closeButton);
        Robo.idleUntil(() -> main.getChildFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void scanThatFindsNothingShowsTheEmptyView() {
        // With nothing set up the scan finds no junk, so the empty view shows and the clean button
        // is hidden.
        JunkCleanerFragment junk = open(Robo.startMain());
        assertEquals(View.VISIBLE, junk.getView().findViewById(R.id.junksEmptyView).getVisibility());
        assertEquals(View.GONE, junk.getView().findViewById(R.id.cleanButton).getVisibility());
    }

    /**
     * Runs one scan on a separate thread and waits until it ends before reading the size. Each
     * call uses a fresh CacheJunk, so whatever carries over from one cleaning to the next scan
     * must be kept outside the object.
     */
    private long scanCache(ActivityMain activity) throws InterruptedException {
        Junks.CacheJunk cache = new Junks.CacheJunk(activity, R.drawable.clean_cache_icon, "cache");
        Thread scan = new Thread(cache::scan);
        scan.start();
        Robo.idleUntil(() -> !scan.isAlive());
        return cache.getSize();
    }

    /**
     * Scan, select-all through the elements adapter, then clean, all in that order on one thread,
     * so clean runs with every scanned element selected.
     */
    private void cleanCache(ActivityMain activity) {
        Junks.CacheJunk cache = new Junks.CacheJunk(activity, R.drawable.clean_cache_icon, "cache");
        Thread scanAndClean = new Thread(() -> {
            cache.scan();
            cache.getElementsAdapter().changeElementsSelection(true);
            cache.clean();
        });
        scanAndClean.start();
        Robo.idleUntil(() -> !scanAndClean.isAlive());
    }

    @Test
    public void cacheGroupReportsOnlyWhatGrewSinceItsLastCleaning() throws Exception {
        ActivityMain activity = Robo.startMain(new Intent(context, ActivityMain.class));
        Robo.installApp("com.example.browser", "Browser", 10);
        // Only the third storageStats figure is non-zero, and the cache scan reports exactly that
        // 500.
        Robo.storageStats("com.example.browser", 0, 0, 500);
        assertEquals(500, scanCache(activity));

        // Cleaning records what was shown; the same cache then counts as nothing.
        cleanCache(activity);
        assertEquals(0, scanCache(activity));

        // Grown by 200 since: only the 200 count.
        Robo.storageStats("com.example.browser", 0, 0, 700);
        assertEquals(200, scanCache(activity));

        // Shrunk below what was recorded: the whole current cache counts, and once cleaned it
        // counts as nothing.
        Robo.storageStats("com.example.browser", 0, 0, 300);
        // The record still holds 500 from the first cleaning, since scanning at 700 did not change
        // it; 300 is below 500, so the whole 300 counts and no negative difference arises.
        assertEquals(300, scanCache(activity));
        cleanCache(activity);
        assertEquals(0, scanCache(activity));
    }

    @Test
    public void aGroupRowUsedAgainForAnotherGroupLeavesTheFirstGroupsChoice() {
        ActivityMain activity = Robo.startMain();
        List<Junk> junks = new ArrayList<>();
        // Eight groups; the test later expects an untouched group to read as checked, and the
        // first is unchecked before any binding.
        for (int i = 0; i < 8; i++) {
            junks.add(new Junks.CacheJunk(activity, R.drawable.clean_cache_icon, "cache " + i));
        }
        junks.get(0).setChecked(false);
        JunkAdapter adapter = new JunkAdapter(activity);
        adapter.setItems(junks);
        // Room for about one row, so the rows scrolled away are used again for the groups below.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100);
        // Forty scrolls of 100 px run past the last of the eight rows, so rows are bound, scrolled
        // away and rebound to other groups.
        for (int i = 0; i < 40; i++) {
            list.scrollBy(0, 100);
        }
        // Binding a reused row to a new group must not carry the checkbox state across: group 0
        // stays unchecked and group 7 stays checked.
        assertFalse(junks.get(0).isChecked());
        assertTrue(junks.get(7).isChecked());
    }
}
