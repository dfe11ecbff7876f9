/*
 * Drives the main activity's duplicate-photo screen under Robolectric with native graphics,
 * against image files written to external storage. makeDuplicates builds two groups: a camera
 * group whose EXIF times form a close chain, and a group of same-size pictures. It also writes
 * files that must stay ungrouped. open walks from the main page to the screen and returns once the
 * scan's loading view is gone. The tests check the groups, thumbnails, counters and cleaning, and
 * the reminder check that shares the finder service with the screen. They also check that a
 * binding which never connected is released, that recycled cells keep their choice, and that scan
 * states reach a DuplicatesFinderActivity subclass.
 */
package space.cleaner.junk.cleaner.duplicatedPhotos;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.zaldarex.duplicatesfinder.DuplicatesFinderActivity;
import com.zaldarex.duplicatesfinder.service.DuplicateFinderService;
import com.zaldarex.duplicatesfinder.service.ScanViewState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.Robo;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionFragment;
import space.cleaner.junk.cleaner.main.ActivityMain;
import space.cleaner.junk.cleaner.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DuplicatedPhotosTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File external = Environment.getExternalStorageDirectory();

    /**
     * Writes a blank ARGB_8888 bitmap of the given size at quality 90, creating missing folders
     * first. Equal sizes and formats therefore give pictures with the same pixels.
     */
    private File image(String path, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = new File(external, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
        return file;
    }

    /**
     * Makes a 4 by 4 JPEG under DCIM/Camera and rewrites its EXIF DateTime, so camera photos
     * differ only in when they were taken. dateTime uses the EXIF form yyyy:MM:dd HH:mm:ss.
     */
    private File photo(String name, String dateTime) throws Exception {
        File file = image("DCIM/Camera/" + name, 4, 4, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
        exif.saveAttributes();
        return file;
    }

    /**
     * Three camera photos in a chain of close times, one far off; three pictures of one size and
     * two of other sizes.
     */
    private List<File> makeDuplicates() throws Exception {
        // p1 to p3 are 8 and then 7 seconds apart. c.jpg is PNG-encoded despite its name, so it
        // matches a.png and b.png in pixels as well as in size.
        List<File> files = new ArrayList<>(Arrays.asList(
                photo("p1.jpg", "2020:01:01 10:00:00"), photo("p2.jpg", "2020:01:01 10:00:08"),
                photo("p3.jpg", "2020:01:01 10:00:15"),
                image("Pictures/a.png", 8, 6, Bitmap.CompressFormat.PNG), image("Pictures/b.png", 8, 6, Bitmap.CompressFormat.PNG),
                image("Download/c.jpg", 8, 6, Bitmap.CompressFormat.PNG)));
        // Written but not returned. p4 comes an hour after p3, and d.png and e.gif hold bytes from
        // Robo.writeFile rather than a bitmap, so none of them is expected in a group. With the
        // six above they make nine files.
        photo("p4.jpg", "2020:01:01 11:00:00");
        Robo.writeFile(new File(external, "Pictures/d.png"), 200);
        Robo.writeFile(new File(external, "Pictures/e.gif"), 300);
        return files;
    }

    /**
     * Each photo of a group row shows its thumbnail, decoded at the photo's size.
     */
    private static void assertThumbnails(RecyclerView photos, int width, int height) {
        // Waits row by row, because a thumbnail appears only after its row is bound. The cast
        // expects the finished drawable to be a BitmapDrawable.
        for (int i = 0; i < photos.getAdapter().getItemCount(); i++) {
            ImageView thumbnail = Robo.row(photos, i).findViewById(R.id.elementThumbnail);
            Robo.idleUntil(() -> thumbnail.getDrawable() != null);
            Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
            assertEquals(width, bitmap.getWidth());
            assertEquals(height, bitmap.getHeight());
        }
    }

    /**
     * Pops the main page's whole child back stack first, so this also works while a completion
     * screen or an earlier photo screen is still stacked, as in the first test's second call.
     */
    private DuplicatedPhotosFragment open(ActivityMain activity) {
        Fragment main = Robo.page(activity, 0);
        main.getChildFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        activity.findViewById(R.id.photosButton).performClick();
        DuplicatedPhotosFragment photos = Robo.shown(main, DuplicatedPhotosFragment.class);
        Robo.idleUntil(() -> photos.getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return photos;
    }

    @Test
    public void scanGroupsDuplicatesAndCleaningDeletesTheCheckedOnes() throws Exception {
        List<File> duplicates = makeDuplicates();
        // The expected selected size counts two files per group, at the lengths of p1 and of
        // a.png; the other members of each group are built the same way.
        long jpegSize = duplicates.get(0).length();
        long pngSize = duplicates.get(3).length();
        keepTheRemindersWorkerOut();
        ActivityMain activity = Robo.startMain();
        DuplicatedPhotosFragment photos = open(activity);

        // Both ticker arguments are 9, the number of image files makeDuplicates writes.
        assertEquals(context.getString(R.string.duplicatedPhotosTickerText, 9, 9), Robo.text(photos, R.id.loadingTicker));
        RecyclerView groups = photos.getView().findViewById(R.id.elementsCollection);
        // Two groups: the camera chain p1 to p3, dated 01/01/20 from its EXIF time, and the three
        // 8 by 6 pictures.
        assertEquals(2, groups.getAdapter().getItemCount());
        View photoGroup = Robo.row(groups, 0);
        assertEquals("01/01/20", Robo.text(photoGroup, R.id.elementsDate));
        RecyclerView photoRow = photoGroup.findViewById(R.id.elementsView);
        assertEquals(3, photoRow.getAdapter().getItemCount());
        assertThumbnails(photoRow, 4, 4);
        assertThumbnails(Robo.row(groups, 1).findViewById(R.id.elementsView), 8, 6);
        // Each group of three starts with two files selected, giving 4; the clean button and the
        // reminder text below use the same count.
        assertEquals("4", Robo.text(photos, R.id.selectedElementsCounter));
        assertEquals(Utils.convertHumanReadableBytes(2 * jpegSize + 2 * pngSize).toString(), Robo.text(photos, R.id.selectedSize));
        assertEquals(context.getString(R.string.duplicatedPhotosButtonText, 4), Robo.text(photos, R.id.cleanButton));

        // The reminder's check binds the finder and waits for it, off the main thread.
        String[] check = new String[1];
        // The test idles until the thread ends instead of joining it, so work posted to the main
        // thread during the check can still run.
        Thread checking = new Thread(() -> check[0] = DuplicatedPhotosFragment.getStaticNotificationDataInterface().getNotificationData(context).check());
        checking.start();
        Robo.idleUntil(() -> !checking.isAlive());
        assertEquals(context.getString(R.string.duplicatedPhotosNotificationTicker, 4,
                Utils.convertHumanReadableBytes(2 * jpegSize + 2 * pngSize)), check[0]);

        // The switch unchecks everything, then brings back only what the user had chosen.
        CheckBox first = Robo.row(photoRow, 0).findViewById(R.id.elementChecker);
        // Unchecking the first photo drops the count from 4 to 3. The switch then clears it to 0
        // and restores 3, and checking the photo again returns it to 4.
        first.setChecked(false);
        SwitchCompat all = photos.getView().findViewById(R.id.checkingSwitcher);
        all.setChecked(false);
        Robo.idleFor(20);
        assertEquals("0", Robo.text(photos, R.id.selectedElementsCounter));
        all.setChecked(true);
        Robo.idleFor(20);
        assertEquals("3", Robo.text(photos, R.id.selectedElementsCounter));
        first.setChecked(true);
        Robo.idleFor(20);
        assertEquals("4", Robo.text(photos, R.id.selectedElementsCounter));

        // Cleaning deletes the four selected files and keeps one file of each group, plus d.png,
        // which was never grouped.
        Robo.click(photos, R.id.cleanButton);
        Robo.shown(Robo.page(activity, 0), CompletionFragment.class);
        assertEquals(2, duplicates.stream().filter(File::exists).count());
        assertTrue(new File(external, "Pictures/d.png").exists());

        // A fresh scan finds no group, since each former group now holds a single file, so the
        // empty view shows.
        photos = open(activity);
        assertEquals(View.VISIBLE, photos.getView().findViewById(R.id.elementsEmptyView).getVisibility());
    }

    /**
     * Every test here that starts the main screen calls this before Robo.startMain. The
     * finder-activity test starts no main screen and skips it.
     */
    private void keepTheRemindersWorkerOut() {
        // The reminders' worker runs as the main screen starts; with the junk reminder due it ends
        // there, before it looks for duplicates.
        context.getSharedPreferences("space.cleaner.reminder_notification", Context.MODE_PRIVATE).edit()
                .putLong("JUNK_CLEANER.lastPresentationTime", 1).apply();
    }

    @Test
    public void reminderCheckDuringTheScreensSearchWaitsForItAndBothFindTheDuplicates() throws Exception {
        List<File> duplicates = makeDuplicates();
        // Same expectation as the first test: two files per group, at the lengths of p1 and of
        // a.png.
        long selected = 2 * duplicates.get(0).length() + 2 * duplicates.get(3).length();
        keepTheRemindersWorkerOut();
        ActivityMain activity = Robo.startMain();
        activity.findViewById(R.id.photosButton).performClick();
        // The screen's search has bound the finder when the reminder's check starts its own.
        Robo.idleUntil(() -> ReflectionHelpers.getStaticField(DuplicatedPhotosFragment.class, "duplicatesFinderService") != null);
        String[] check = new String[1];
        Thread checking = new Thread(() -> check[0] = DuplicatedPhotosFragment.getStaticNotificationDataInterface().getNotificationData(context).check());
        checking.start();

        DuplicatedPhotosFragment photos = Robo.shown(Robo.page(activity, 0), DuplicatedPhotosFragment.class);
        // Both must finish, the check thread and the screen's loading. The screen's counter and
        // the check's text must then agree on four files.
        Robo.idleUntil(() -> !checking.isAlive() && photos.getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        assertEquals("4", Robo.text(photos, R.id.selectedElementsCounter));
        assertEquals(context.getString(R.string.duplicatedPhotosNotificationTicker, 4, Utils.convertHumanReadableBytes(selected)), check[0]);
    }

    @Test
    public void leavingBeforeTheFinderConnectsReleasesItsBinding() {
        keepTheRemindersWorkerOut();
        ActivityMain activity = Robo.startMain();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The finder does not connect before the user goes back.
        application.declareComponentUnbindable(new ComponentName(context, DuplicateFinderService.class));
        Fragment main = Robo.page(activity, 0);
        activity.findViewById(R.id.photosButton).performClick();
        DuplicatedPhotosFragment photos = Robo.shown(main, DuplicatedPhotosFragment.class);
        // Waits until the loading view is up while the finder stays unconnected.
        Robo.idleUntil(() -> photos.getView().findViewById(R.id.loadingView).getVisibility() == View.VISIBLE);

        activity.onBackPressed();
        Robo.idleUntil(() -> main.getChildFragmentManager().getBackStackEntryCount() == 0);
        // Leaving must still unbind the connection the screen made, though the service never
        // connected; exactly one unbound connection is expected.
        assertEquals(1, application.getUnboundServiceConnections().size());
    }

    @Test
    public void scrollingAlongAGroupKeepsEachPhotosChoice() throws Exception {
        // More photos than the row keeps aside, so its cells are used again for other photos.
        for (int i = 0; i < 64; i++) {
            // Equal files from Robo.writeFile all land in one group of 64, of which all but one
            // start selected, hence 63.
            Robo.writeFile(new File(external, "Pictures/same" + i + ".png"), 200);
        }
        keepTheRemindersWorkerOut();
        DuplicatedPhotosFragment photos = open(Robo.startMain());
        RecyclerView row = Robo.row(photos.getView().findViewById(R.id.elementsCollection), 0).findViewById(R.id.elementsView);
        assertEquals("63", Robo.text(photos, R.id.selectedElementsCounter));
        ((CheckBox) Robo.row(row, 0).findViewById(R.id.elementChecker)).setChecked(false);
        // Forty scrolls of 200 pixels carry the row far past its first cells, so the first photo's
        // cell is reused for later photos.
        for (int i = 0; i < 40; i++) {
            row.scrollBy(200, 0);
        }
        Robo.idleFor(50);
        // Checks the adapter's element rather than a view, since the first photo's cell now shows
        // another photo. The counter must also stay one below 63.
        assertFalse(((DuplicatesElementsAdapter) row.getAdapter()).getElements().get(0).isChecked());
        assertEquals("62", Robo.text(photos, R.id.selectedElementsCounter));
    }

    /**
     * A caller's screen built on the finder's base activity.
     */
    public static class FinderScreen extends DuplicatesFinderActivity {
        /**
         * Every state passed to setScanStatus, in arrival order.
         */
        final List<ScanViewState> states = new ArrayList<>();

        @Override
        public void setScanStatus(ScanViewState state) {
            states.add(state);
        }
    }

    @Test
    public void finderActivityStreamsTheScanStatesToScanned() throws Exception {
        makeDuplicates();
        FinderScreen screen = Robolectric.buildActivity(FinderScreen.class).setup().get();
        Robo.idleUntil(() -> !screen.states.isEmpty());
        // Setup alone delivers an Idle state before any scan is asked for.
        assertTrue(screen.states.get(0) instanceof ScanViewState.Idle);

        screen.findDuplicates();
        Robo.idleUntil(() -> screen.states.get(screen.states.size() - 1) instanceof ScanViewState.Scanned);
        assertTrue(screen.states.stream().anyMatch(state -> state instanceof ScanViewState.ScanningStarted));
        assertTrue(screen.states.stream().anyMatch(state -> state instanceof ScanViewState.ScanInProgress));
        // Two possible duplicates, matching the two groups that makeDuplicates builds.
        assertEquals(2, ((ScanViewState.Scanned) screen.states.get(screen.states.size() - 1)).getPossibleDuplicates());
        assertFalse(screen.states.stream().anyMatch(state -> state instanceof ScanViewState.Error));
    }
}
