/*
 * Exercises three favourite tools reached from the main screen's favourites list: the app manager
 * at row 0, large files at row 1 and the WhatsApp cleaner at row 2. They run against installed
 * packages, storage stats and files written to external storage. open clicks a row and waits out
 * the tool's loading view; titles reads the row titles, and sized makes files of exact lengths.
 * Each test checks what a tool lists and counts, then deletes through it and reads the freed size
 * from the completion modal. The WhatsApp tests also cover the cleaner's group screens, back
 * navigation, and choices kept while cells are reused.
 */
package space.cleaner.junk.cleaner.favouriteTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.Robo;
import space.cleaner.junk.cleaner.favouriteTools.appManager.AppManagerFragment;
import space.cleaner.junk.cleaner.favouriteTools.largeFiles.LargeFilesFragment;
import space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.WhatsappCleanerFragment;
import space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.filesGroup.WhatsappCleanerFilesGroupFragment;
import space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.imagesGroup.WhatsappCleanerImagesGroupFragment;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionModal;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.main.ActivityMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouriteToolsTest {
    private static final int MB = 1024 * 1024;
    private final Context context = RuntimeEnvironment.getApplication();
    private final File external = Environment.getExternalStorageDirectory();

    /**
     * Works for any FragmentWrapper tool whose layout has a loadingView; row picks the tool from
     * the favourites list.
     */
    private <T extends FragmentWrapper> T open(ActivityMain activity, int row, Class<T> tool) {
        Robo.row((RecyclerView) activity.findViewById(R.id.favouritesView), row).performClick();
        T fragment = Robo.shown(Robo.page(activity, 0), tool);
        Robo.idleUntil(() -> fragment.getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return fragment;
    }

    /**
     * Reads elementTitle at each adapter position in order, so the result follows the list's
     * current sort.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(Robo.text(Robo.row(list, i), R.id.elementTitle));
        }
        return titles;
    }

    /**
     * Sets the length with RandomAccessFile instead of writing bytes, so even a 12 MB file is made
     * in one step; only the size matters to the tools tested.
     */
    private static File sized(File file, long bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        return file;
    }

    @Test
    public void appManagerSortsAppsAndCountsTheOnesUninstalled() throws Exception {
        Robo.installApp("com.example.zeta", "Zeta", 10).firstInstallTime = 1560556800000L; // 15.06.2019
        Robo.installApp("com.example.alpha", "Alpha", 10).firstInstallTime = 1612137600000L; // 01.02.2021
        // Zeta's 9,000 bytes outweigh Alpha's total, which decides the size sort below.
        Robo.storageStats("com.example.zeta", 9000, 0, 0);
        // The data bytes hold the cache bytes too: 4,000 + 1,000 in all.
        Robo.storageStats("com.example.alpha", 4000, 1000, 500);
        ActivityMain activity = Robo.startMain();
        AppManagerFragment manager = open(activity, 0, AppManagerFragment.class);
        RecyclerView apps = manager.getView().findViewById(R.id.elementsList);

        // Formats Alpha's install time with dd.MM.yyyy in the default time zone, the form the row
        // description is expected to show.
        String installed = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(1612137600000L);
        assertEquals(installed, Robo.text(Robo.row(apps, titles(apps).indexOf("Alpha")), R.id.elementDescription));
        ((RadioButton) manager.getView().findViewById(R.id.sortByNameSelector)).setChecked(true);
        // Name sort is alphabetical.
        assertEquals(List.of("Alpha", "Zeta"), titles(apps));
        ((RadioButton) manager.getView().findViewById(R.id.sortBySizeSelector)).setChecked(true);
        // Size sort puts Zeta's 9,000 bytes before Alpha's 4,000 + 1,000 = 5,000.
        assertEquals(List.of("Zeta", "Alpha"), titles(apps));
        ((RadioButton) manager.getView().findViewById(R.id.sortByDateSelector)).setChecked(true);
        // Date sort puts Zeta first, the app with the smaller firstInstallTime.
        assertEquals(List.of("Zeta", "Alpha"), titles(apps));

        ((CheckBox) Robo.row(apps, 1).findViewById(R.id.elementCheckbox)).setChecked(true);
        // After the date sort row 1 is Alpha, so one app is marked and the button counts 1.
        Robo.idleFor(20);
        assertEquals(context.getString(R.string.appManagerButtonText, 1), Robo.text(manager, R.id.deleteButton));
        Robo.click(manager, R.id.deleteButton);
        ShadowActivity shadowActivity = shadowOf((Activity) activity);
        // The storage permission request of the main screen may come first.
        Intent[] started = new Intent[1];
        // Drains started activities until the uninstall request turns up, skipping any other
        // intent on the way.
        Robo.idleUntil(() -> {
            ShadowActivity.IntentForResult next = shadowActivity.getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_UNINSTALL_PACKAGE.equals(next.intent.getAction())) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        Intent uninstall = started[0];
        assertEquals("package:com.example.alpha", uninstall.getDataString());

        // Alpha is removed before RESULT_OK arrives, as after a real uninstall.
        shadowOf(context.getPackageManager()).removePackage("com.example.alpha");
        shadowActivity.receiveResult(uninstall, Activity.RESULT_OK, null);
        CompletionModal modal = Robo.shown(Robo.page(activity, 0), CompletionModal.class);
        // 4.88 KB is Alpha's 5,000 bytes over 1,024 (4.883) with two decimals; the third stats
        // value adds nothing to it.
        assertEquals("4.88", Robo.text(modal, R.id.completionSize));
        assertEquals("KB", Robo.text(modal, R.id.completionMeasure));
    }

    @Test
    public void largeFilesListsFilesOverTenMegabytesLargestFirstAndDeletesTheChosen() throws Exception {
        // Files of 12, 11 and exactly 10 MB; only the first two are expected, so a file must be
        // strictly over 10 MB.
        File video = sized(new File(external, "Movies/trip/holiday.mp4"), 12 * MB);
        sized(new File(external, "Download/disk.iso"), 11 * MB);
        sized(new File(external, "Download/limit.bin"), 10 * MB);
        // Maps mp4 to video/mp4 so that the view intent below can carry a type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        ActivityMain activity = Robo.startMain();
        LargeFilesFragment largeFiles = open(activity, 1, LargeFilesFragment.class);
        RecyclerView files = largeFiles.getView().findViewById(R.id.elementsList);

        // Largest first: 12 MB before 11 MB.
        assertEquals(List.of("holiday.mp4", "disk.iso"), titles(files));
        assertEquals("2", Robo.text(largeFiles, R.id.largeFilesTitleLabel));

        // Tapping a row opens the file with a content URI from the app's file provider rather than
        // a file path.
        Robo.row(files, 0).performClick();
        Intent view = shadowOf((Activity) activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals("space.cleaner.junk.cleaner.fileProvider", view.getData().getAuthority());

        ((CheckBox) Robo.row(files, 0).findViewById(R.id.elementCheckbox)).setChecked(true);
        Robo.click(largeFiles, R.id.deleteButton);
        CompletionModal modal = Robo.shown(Robo.page(activity, 0), CompletionModal.class);
        // Only the checked video goes; 12 × 1,048,576 bytes show as 12.00 MB.
        assertFalse(video.exists());
        assertTrue(new File(external, "Download/disk.iso").exists());
        assertEquals("12.00", Robo.text(modal, R.id.completionSize));
        assertEquals("MB", Robo.text(modal, R.id.completionMeasure));
    }

    /**
     * Paths are relative to WhatsApp/ in external storage.
     */
    private void whatsApp(String path, int bytes) throws IOException {
        Robo.writeFile(new File(external, "WhatsApp/" + path), bytes);
    }

    @Test
    public void whatsAppCleanerCountsItsGroupsAndCleansAfterConfirming() throws Exception {
        whatsApp("Media/WhatsApp Images/IMG-1.jpg", 1000);
        whatsApp("Media/WhatsApp Images/Sent/IMG-2.jpg", 2000);
        whatsApp("Media/WhatsApp Images/.nomedia", 0);
        whatsApp("Media/WhatsApp Video/Old/VID-1.mp4", 3000);
        whatsApp("Media/WhatsApp Video/VID-2.mp4", 2048);
        whatsApp("Media/WhatsApp Audio/AUD-1.opus", 3072);
        whatsApp("Media/WhatsApp Voice Notes/202001/PTT-1.opus", 500);
        ActivityMain activity = Robo.startMain();
        // All group rows are bound before the scan, and the screen is drawn after the scan's
        // pre-step; the UI thread then waits for the scan, so a view the scan touches off the UI
        // thread throws, as on a phone.
        Robo.page(activity, 0).getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
                // Only the cleaner's own resume matters; the false flag keeps the callback off
                // more deeply nested fragments.
                if (!(fragment instanceof WhatsappCleanerFragment)) {
                    return;
                }
                RecyclerView groups = fragment.getView().findViewById(R.id.groupsList);
                // Row 6 is the last of the seven groups.
                Robo.row(groups, 6);
                // The scan thread is taken by reflection from the fragment's scanningExecutor, so
                // the listener can join it.
                Thread scan = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "scanningExecutor"), "executionThread");
                groups.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The groups list is gone while scanning. The first layout in that state
                        // is where the UI thread blocks on the scan, and removing the listener
                        // first keeps that to a single join.
                        if (groups.getVisibility() == View.GONE) {
                            groups.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            try {
                                // Waits at most five seconds; an interrupt fails the test.
                                scan.join(5000);
                            } catch (InterruptedException e) {
                                throw new AssertionError(e);
                            }
                        }
                    }
                });
            }
        }, false);
        WhatsappCleanerFragment cleaner = open(activity, 2, WhatsappCleanerFragment.class);
        RecyclerView groups = cleaner.getView().findViewById(R.id.groupsList);

        // Seven group rows; rows 0 and 2 to 4 are checked below.
        assertEquals(7, groups.getAdapter().getItemCount());
        View images = Robo.row(groups, 0);
        assertEquals(context.getString(R.string.whatsAppCleanerFilesTitle, 2), Robo.text(images, R.id.groupFilesCountLabel));
        // 2.93 KB is IMG-1's 1,000 bytes plus Sent/IMG-2's 2,000, over 1,024. Leaving out .nomedia
        // makes the count 2.
        assertEquals("2.93 KB", Robo.text(images, R.id.groupFilesSizeLabel));
        // Videos are looked for only at the top of their folder; voice notes in every folder.
        String[] sizes = {"2.00 KB", "3.00 KB", "500.00 B"};
        // Rows 2 to 4 hold VID-2's 2,048 bytes, AUD-1's 3,072 and PTT-1's 500, so Old/VID-1 is not
        // counted.
        for (int group = 2; group <= 4; group++) {
            View row = Robo.row(groups, group);
            assertEquals(context.getString(R.string.whatsAppCleanerFilesTitle, 1), Robo.text(row, R.id.groupFilesCountLabel));
            assertEquals(sizes[group - 2], Robo.text(row, R.id.groupFilesSizeLabel));
        }

        Robo.click(cleaner, R.id.cleanButton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Cleaning starts only after the confirmation dialog's positive button.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CompletionModal modal = Robo.shown(Robo.page(activity, 0), CompletionModal.class);
        // 8.42 is 1,000 + 2,000 + 2,048 + 3,072 + 500 = 8,620 bytes over 1,024 (8.418), so every
        // counted file is deleted and nothing else.
        assertEquals("8.42", Robo.text(modal, R.id.completionSize));
        assertFalse(new File(external, "WhatsApp/Media/WhatsApp Images/Sent/IMG-2.jpg").exists());
        // Files left out of the groups stay on disk.
        assertTrue(new File(external, "WhatsApp/Media/WhatsApp Images/.nomedia").exists());
        assertTrue(new File(external, "WhatsApp/Media/WhatsApp Video/Old/VID-1.mp4").exists());
    }

    /**
     * Opens the WhatsApp cleaner's images group and waits for its days.
     */
    private WhatsappCleanerImagesGroupFragment openWhatsAppImages(ActivityMain activity) {
        // Row 0 of the cleaner's groups is the images group.
        WhatsappCleanerFragment cleaner = open(activity, 2, WhatsappCleanerFragment.class);
        Robo.row((RecyclerView) cleaner.getView().findViewById(R.id.groupsList), 0).performClick();
        WhatsappCleanerImagesGroupFragment images = Robo.shown(Robo.page(activity, 0), WhatsappCleanerImagesGroupFragment.class);
        Robo.idleUntil(() -> images.getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return images;
    }

    @Test
    public void whatsAppGroupDetailsDeleteWhatIsSelected() throws Exception {
        whatsApp("Media/WhatsApp Images/IMG-1.jpg", 1000);
        whatsApp("Media/WhatsApp Images/IMG-2.jpg", 2000);
        whatsApp("Media/WhatsApp Voice Notes/202001/PTT-1.opus", 500);
        whatsApp("Media/WhatsApp Voice Notes/202001/PTT-2.opus", 600);
        ActivityMain activity = Robo.startMain();
        Fragment main = Robo.page(activity, 0);

        // Images: by date, all selected; the switch clears and restores the selection.
        WhatsappCleanerImagesGroupFragment images = openWhatsAppImages(activity);
        RecyclerView days = images.getView().findViewById(R.id.elementsList);
        // Both images are written on the same day, so one day row holds both.
        assertEquals(1, days.getAdapter().getItemCount());
        RecyclerView day = Robo.row(days, 0).findViewById(R.id.elementsView);
        assertEquals(2, day.getAdapter().getItemCount());
        ((CheckBox) Robo.row(day, 0).findViewById(R.id.elementChecker)).setChecked(false);
        // With the first image unchecked, deleting leaves exactly that file in the folder.
        Robo.click(images, R.id.deleteButton);
        CompletionModal modal = Robo.shown(main, CompletionModal.class);
        assertEquals(1, new File(external, "WhatsApp/Media/WhatsApp Images").list().length);

        // Closing the modal goes back to the main screen; the files group goes back one level.
        Robo.click(modal, R.id.closeButton);
        Robo.idleUntil(() -> main.getChildFragmentManager().getBackStackEntryCount() == 0);
        WhatsappCleanerFragment cleaner = open(activity, 2, WhatsappCleanerFragment.class);
        // Row 4 is the voice notes group.
        Robo.row((RecyclerView) cleaner.getView().findViewById(R.id.groupsList), 4).performClick();
        Robo.click(Robo.shown(main, WhatsappCleanerFilesGroupFragment.class), R.id.backButton);
        // Back from a files group pops one entry, leaving the cleaner stacked, and the cleaner is
        // then shown again.
        Robo.idleUntil(() -> main.getChildFragmentManager().getBackStackEntryCount() == 1);
        cleaner = Robo.shown(main, WhatsappCleanerFragment.class);
        Robo.row((RecyclerView) cleaner.getView().findViewById(R.id.groupsList), 4).performClick();
        WhatsappCleanerFilesGroupFragment voiceNotes = Robo.shown(main, WhatsappCleanerFilesGroupFragment.class);
        Robo.idleUntil(() -> voiceNotes.getView().findViewById(R.id.loadingView).getVisibility() == View.GONE);
        RecyclerView notes = voiceNotes.getView().findViewById(R.id.elementsList);
        assertEquals(2, notes.getAdapter().getItemCount());
        ((CheckBox) Robo.row(notes, 0).findViewById(R.id.elementCheckbox)).setChecked(false);
        Robo.click(voiceNotes, R.id.deleteButton);
        Robo.shown(main, CompletionModal.class);
        // Only the unchecked note is left in the 202001 folder.
        assertEquals(1, new File(external, "WhatsApp/Media/WhatsApp Voice Notes/202001").list().length);
    }

    @Test
    public void whatsAppImageLeftOutStaysLeftOutAfterScrollingAlongItsDay() throws Exception {
        // More images than the day's row keeps aside, so its cells are used again for other images.
        for (int i = 0; i < 64; i++) {
            whatsApp("Media/WhatsApp Images/IMG-" + i + ".jpg", 100);
        }
        ActivityMain activity = Robo.startMain();
        WhatsappCleanerImagesGroupFragment images = openWhatsAppImages(activity);
        RecyclerView day = Robo.row((RecyclerView) images.getView().findViewById(R.id.elementsList), 0).findViewById(R.id.elementsView);

        ((CheckBox) Robo.row(day, 0).findViewById(R.id.elementChecker)).setChecked(false);
        // Forty 200-pixel scrolls move the day row's cells on to later images.
        for (int i = 0; i < 40; i++) {
            day.scrollBy(200, 0);
        }
        Robo.click(images, R.id.deleteButton);
        Robo.shown(Robo.page(activity, 0), CompletionModal.class);
        // One file left means the first image stayed unchecked through the scrolling while the
        // other 63 were deleted.
        assertEquals(1, new File(external, "WhatsApp/Media/WhatsApp Images").list().length);
    }
}
