/*
 * Defines the seven WhatsApp media categories the cleaner shows. Each is a Group subclass that
 * knows which folders under external storage to scan, which detail fragment lists its files, and
 * how to delete them. scan() fills the group's list through searchFiles, with one call per folder.
 * onElementClicked passes the current list in a Bundle to a detail fragment. clean() hands the
 * list to deleteFiles, which deletes each file, drops it from the list, and notifies the group for
 * each deleted element and once at the end.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.filesGroup.WhatsappCleanerFilesGroupFragment;
import space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.imagesGroup.WhatsappCleanerImagesGroupFragment;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.utils.Utils;

public class Groups {
    /**
     * Bundle key under which onElementClicked hands a group's element list to its detail fragment;
     * whoever reads that Bundle must use this same key.
     */
    public static String ELEMENTS_KEY = "GroupElementsArray";

    public static class AudiosGroup extends Group {

        AudiosGroup(FragmentWrapper parentFragment, int icon, String label, IGroupElementListener groupElementListener) {
            super(parentFragment, icon, label, groupElementListener);
        }

        @Override
        public void onElementClicked() {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(ELEMENTS_KEY, getElements());
            FragmentWrapper.openFragment(getParentFragment().getFragmentManager(), new WhatsappCleanerFilesGroupFragment(), bundle);
        }

        @Override
        public void scan() {
            // Clears results from an earlier scan first, as every group does, since both folders
            // below append to the same list.
            cleanElementsList();
            // Sent is scanned as its own folder because the parent pass below is non-recursive, so
            // searchFiles skips the Sent directory there and lists each file once. Example:
            // WhatsApp Audio/a.opus and WhatsApp Audio/Sent/b.opus give b.opus from this pass and
            // a.opus from the next.
            File directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Audio/Sent");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
            directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Audio");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
        }

        @Override
        public void clean() {
            Groups.deleteFiles(this, getElements());
        }
    }


    public static class BackupsGroup extends Group {

        BackupsGroup(FragmentWrapper parentFragment, int icon, String label, IGroupElementListener groupElementListener) {
            super(parentFragment, icon, label, groupElementListener);
        }

        @Override
        public void onElementClicked() {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(ELEMENTS_KEY, getElements());
            FragmentWrapper.openFragment(getParentFragment().getFragmentManager(), new WhatsappCleanerFilesGroupFragment(), bundle);
        }

        @Override
        public void scan() {
            cleanElementsList();
            // Backups are only the files lying directly in Databases; its subfolders are not
            // entered.
            File directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Databases");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
        }

        @Override
        public void clean() {
            Groups.deleteFiles(this, getElements());
        }
    }

    public static class VoiceNotesGroup extends Group {
        VoiceNotesGroup(FragmentWrapper parentFragment, int icon, String label, IGroupElementListener groupElementListener) {
            super(parentFragment, icon, label, groupElementListener);
        }

        @Override
        public void onElementClicked() {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(ELEMENTS_KEY, getElements());
            FragmentWrapper.openFragment(getParentFragment().getFragmentManager(), new WhatsappCleanerFilesGroupFragment(), bundle);
        }

        @Override
        public void scan() {
            cleanElementsList();
            File directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Voice Notes");
            // Unlike every other group, voice notes are searched recursively, so files in
            // subfolders of WhatsApp Voice Notes are collected at any depth.
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, true));
        }

        @Override
        public void clean() {
            Groups.deleteFiles(this, getElements());
        }
    }

    public static class VideosGroup extends Group {
        VideosGroup(FragmentWrapper parentFragment, int icon, String label, IGroupElementListener groupElementListener) {
            super(parentFragment, icon, label, groupElementListener);
        }

        @Override
        public void onElementClicked() {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(ELEMENTS_KEY, getElements());
            FragmentWrapper.openFragment(getParentFragment().getFragmentManager(), new WhatsappCleanerFilesGroupFragment(), bundle);
        }

        @Override
        public void scan() {
            cleanElementsList();
            File directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Video/Sent");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
            directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Video");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
            // WFC/Temp lies outside Media, but its files are collected into the video group as
            // well.
            directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/WFC/Temp");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
        }

        @Override
        public void clean() {
            Groups.deleteFiles(this, getElements());
        }
    }

    public static class WallpapersGroup extends Group {
        WallpapersGroup(FragmentWrapper parentFragment, int icon, String label, IGroupElementListener groupElementListener) {
            super(parentFragment, icon, label, groupElementListener);
        }

        @Override
        public void onElementClicked() {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(ELEMENTS_KEY, getElements());
            FragmentWrapper.openFragment(getParentFragment().getFragmentManager(), new WhatsappCleanerImagesGroupFragment(), bundle);
        }

        @Override
        public void scan() {
            cleanElementsList();
            File directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/Wallpaper");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
        }

        @Override
        public void clean() {
            Groups.deleteFiles(this, getElements());
        }
    }

    public static class ImagesGroup extends Group {
        ImagesGroup(FragmentWrapper parentFragment, int icon, String label, IGroupElementListener groupElementListener) {
            super(parentFragment, icon, label, groupElementListener);
        }

        @Override
        public void onElementClicked() {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(ELEMENTS_KEY, getElements());
            FragmentWrapper.openFragment(getParentFragment().getFragmentManager(), new WhatsappCleanerImagesGroupFragment(), bundle);
        }

        @Override
        public void scan() {
            cleanElementsList();
            // Same Sent-then-parent order as the audio group; the non-recursive parent pass skips
            // the Sent folder, so no image appears twice.
            File directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Images/Sent");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
            directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/WhatsApp Images");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
        }

        @Override
        public void clean() {
            Groups.deleteFiles(this, getElements());
        }
    }

    public static class ProfilePicturesGroup extends Group {
        ProfilePicturesGroup(FragmentWrapper parentFragment, int icon, String label, IGroupElementListener groupElementListener) {
            super(parentFragment, icon, label, groupElementListener);
        }

        @Override
        public void onElementClicked() {
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(ELEMENTS_KEY, getElements());
            FragmentWrapper.openFragment(getParentFragment().getFragmentManager(), new WhatsappCleanerImagesGroupFragment(), bundle);
        }

        @Override
        public void scan() {
            cleanElementsList();
            // Only files directly in Profile Pictures are listed.
            File directory = new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Profile Pictures");
            addElements(Groups.searchFiles(getParentFragment().getContext(), directory, false));
        }

        @Override
        public void clean() {
            Groups.deleteFiles(this, getElements());
        }
    }

    /**
     * Turns the regular files of directory into OptimizableElements carrying the file's icon,
     * name, absolute path and byte length. A missing path, a path that is a plain file, or a null
     * listFiles result (an I/O error or unreadable folder) all give an empty list rather than an
     * error. Without recursive, subdirectories are skipped; with it, each subdirectory's results
     * are appended where it appears in the listing.
     */
    private static List<OptimizableElement> searchFiles(Context context, File directory, boolean recursive) {
        List<OptimizableElement> elements = new ArrayList<>();

        if (directory.exists() && directory.isDirectory()) {
            File[] directoryFiles = directory.listFiles();
            if (directoryFiles != null) {
                for (File element : directoryFiles) {
                    if (!element.isDirectory()) {
                        String elementName = element.getName();
                        // .nomedia marker files, matched in any letter case, are left out so they
                        // are neither shown nor deleted.
                        if (!elementName.equalsIgnoreCase(".nomedia"))
                            elements.add(new OptimizableElement(Utils.getFileIcon(context, element), element.getName(), "",
                                    element.getAbsolutePath(), element.length(), true));
                    } else if (recursive) {
                        // The flag is passed down, so a recursive search covers every level below
                        // directory.
                        elements.addAll(searchFiles(context, element, recursive));
                    }
                }
            }
        }
        return elements;
    }

    /**
     * Reports each result to group. Each successful delete removes the element from elements and
     * calls onElementRemoved. A file that cannot be deleted stays in the list with no callback.
     * onCleaningComplete is called once at the end in every case, including an empty list or no
     * successful delete.
     */
    private static void deleteFiles(final Group group, List<OptimizableElement> elements) {
        // A copy is walked, so removing an element from the list does not disturb the walk.
        for (Iterator<OptimizableElement> it = new ArrayList<>(elements).iterator(); it.hasNext(); ) {
            OptimizableElement element = it.next();
            // The element's packageName is taken as the path of the file to delete.
            File elementFile = new File(element.packageName);
            if (elementFile.delete()) {
                // Removal from the list is posted to the UI thread so the adapter never sees the
                // list change mid-layout.
                group.getParentFragment().runOnUiThread(() -> elements.remove(element));
                // Called straight away on this thread, so the posted removal above may not have
                // run yet when the group is told.
                group.onElementRemoved(element);
            }
        }
        group.onCleaningComplete();
    }
}
