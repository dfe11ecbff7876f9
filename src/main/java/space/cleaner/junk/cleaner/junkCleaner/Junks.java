/*
 * Defines the junk categories the junk cleaner scans and cleans, each a nested Junk subclass that
 * holds the Activity it was built with and returns it from getActivity. scan adds
 * OptimizableElement entries through addElement, and clean walks the elements getElementsAdapter
 * reports as selected, passing each success to onElementCleaned, so clean can only act on what an
 * earlier scan added. Cache junk deletes nothing on disk: it keeps a per-package cleared total in
 * private SharedPreferences that later scans subtract. Old APK junk deletes .apk files found under
 * external storage, and memory junk empties each app's Android/data/<package>/files folder.
 */
package space.cleaner.junk.cleaner.junkCleaner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.utils.Utils;

class Junks {

    /**
     * SharedPreferences file mapping a package name to the cache bytes already counted as cleared
     * for it.
     */
    private static final String CLEANED_PACKAGES = "space.cleaner.junk_cleaner.cleared_elements";

    /**
     * Reports how far each installed app's cache has grown past the total recorded as cleared for
     * it.
     */
    public static class CacheJunk extends Junk {

        private Activity activity;

        CacheJunk(Activity activity, int id, String name) {
            super(id, name, false);
            this.activity = activity;
        }

        /**
         * Overwrites the cleared total for packageName; the put in the same editor wins over the
         * remove, and apply commits to memory at once and to disk in the background.
         */
        private void saveAsCleared(Context context, String packageName, long size) {
            SharedPreferences preferences = context.getSharedPreferences(CLEANED_PACKAGES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(packageName);
            editor.putLong(packageName, size);
            editor.apply();
        }

        /**
         * A package with no record yields 0, so its first scan reports the whole cache.
         */
        private long getAsClearedSize(Context context, String packageName) {
            SharedPreferences preferences = context.getSharedPreferences(CLEANED_PACKAGES, Context.MODE_PRIVATE);
            return preferences.getLong(packageName, 0);
        }

        @Override
        public void scan() {
            List<OptimizableElement> apps = Utils.getInstalledApps(getActivity().getBaseContext());
            for (OptimizableElement app : apps) {
                // Example: cache 5000 bytes with 3000 recorded gives 2000 and an element is added;
                // a cache of exactly 3000 gives 0 and the app is skipped; a cache of 1000 gives
                // -2000, which the branch below handles.
                long size = app.packageSize.cacheSize - getAsClearedSize(getActivity().getBaseContext(), app.packageName);
                if (size != 0) {
                    // A negative difference means the cache shrank below the recorded total, so
                    // that total no longer counts and the whole current cache size is reported.
                    if (size < 0) {
                        saveAsCleared(getActivity().getBaseContext(), app.packageName, 0);
                        size = app.packageSize.cacheSize;
                    }
                    // The element's size is the growth since the last clean, not the app's whole
                    // cache.
                    OptimizableElement element = new OptimizableElement(app.icon, app.title, app.description, app.packageName, size, true);
                    addElement(element);
                }
            }
        }

        @Override
        public void clean() {
            List<OptimizableElement> elements = getElementsAdapter().getSelectedElements();
            for (OptimizableElement element : elements) {
                long prevCleanedSize = getAsClearedSize(getActivity().getBaseContext(), element.packageName);
                // Adds the reported size to the earlier total. Example: 3000 recorded and 2000
                // reported stores 5000, matching the cache seen at scan time, so the next scan
                // reports 0 until the cache grows. Each selected element is always counted as
                // cleaned.
                saveAsCleared(getActivity().getBaseContext(), element.packageName, element.size + prevCleanedSize);
                onElementCleaned(element, element.size);
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    /**
     * Finds .apk files anywhere under external storage and deletes the selected ones.
     */
    public static class OldAPKJunk extends Junk {
        private final String APK_EXTENSION = "apk";
        private Activity activity;

        OldAPKJunk(Activity activity, int id, String name) {
            super(id, name);
            this.activity = activity;
        }

        /**
         * Recursive depth-first walk. A non-directory argument is returned alone when its
         * extension matches. A directory that listFiles cannot read (null) contributes nothing
         * rather than failing the whole walk.
         */
        private List<File> searchAPKFilesInDirectory(File directory) {
            if (!directory.isDirectory()) {
                return JunkUtils.getFileExtension(directory).equals(APK_EXTENSION) ? Collections.singletonList(directory) : Collections.emptyList();
            }
            File[] files = directory.listFiles();
            if (files == null) {
                return Collections.emptyList();
            }

            List<File> apkFiles = new ArrayList<>();
            for (File file : files) {
                if (file.isDirectory()) {
                    apkFiles.addAll(searchAPKFilesInDirectory(file));
                    continue;
                }
                if (JunkUtils.getFileExtension(file).equals(APK_EXTENSION)) {
                    apkFiles.add(file);
                }
            }
            return apkFiles;
        }

        @Override
        public void scan() {
            List<File> apkFiles = searchAPKFilesInDirectory(Environment.getExternalStorageDirectory());
            for (File apkFile : apkFiles) {
                // Zero-length files are not listed. The absolute path is stored in the element's
                // packageName field, which clean reads back to find the file.
                if (apkFile.length() > 0) {
                    OptimizableElement element = new OptimizableElement(getActivity().getResources().getDrawable(R.drawable.appmanager_tool_icon), getActivity().getString(R.string.oldAPKJunkElementTitlePostfix, apkFile.getName()), "", apkFile.getAbsolutePath(), apkFile.length(), false);
                    addElement(element);
                }
            }
            // runOnUiThread runs the call at once on the UI thread, or posts it there from any
            // other thread; it leaves the category unchecked after each scan.
            getActivity().runOnUiThread(() -> setChecked(false));
        }

        @Override
        public void clean() {
            List<OptimizableElement> elements = getElementsAdapter().getSelectedElements();
            for (OptimizableElement element : elements) {
                File file = new File(element.packageName);
                // A file whose delete returns false is not reported as cleaned and its size is not
                // counted.
                if (file.delete()) {
                    onElementCleaned(element, element.size);
                }
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    public static class ADJunk extends Junk {

        private Activity activity;

        ADJunk(Activity activity, int id, String name) {
            super(id, name);
            this.activity = activity;
        }

        @Override
        public void scan() {
        }

        @Override
        public void clean() {

        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    public static class MoreJunk extends Junk {

        private Activity activity;

        MoreJunk(Activity activity, int id, String name) {
            super(id, name);
            this.activity = activity;
        }

        @Override
        public void scan() {
        }

        @Override
        public void clean() {

        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }

    /**
     * Lists installed apps that have data in their external files folder and empties that folder
     * for the selected ones.
     */
    public static class MemoryJunk extends Junk {

        private Activity activity;

        MemoryJunk(Activity activity, int id, String name) {
            super(id, name);
            this.activity = activity;
        }

        @Override
        public void scan() {
            List<OptimizableElement> apps = Utils.getInstalledApps(getActivity().getBaseContext());
            for (OptimizableElement app : apps) {
                File folder = getFilesFolder(app.packageName);
                if (JunkUtils.getFolderSize(folder) > 0) {
                    // Adds the app's own element from getInstalledApps, whose size was set there,
                    // not the folder size measured here.
                    addElement(app);
                }
            }
        }

        @Override
        public void clean() {
            List<OptimizableElement> elements = getElementsAdapter().getSelectedElements();
            for (OptimizableElement element : elements) {
                // Only apps whose files folder was emptied are reported as cleaned.
                if (JunkUtils.deleteFolderContent(getFilesFolder(element.packageName))) {
                    onElementCleaned(element, element.size);
                }
            }
        }

        /**
         * Example: with storage root /storage/emulated/0 and package com.example.app this builds
         * /storage/emulated/0/Android/data/com.example.app/files.
         */
        private static File getFilesFolder(String packageName) {
            return new File(String.format(Locale.US, "%s%sAndroid%sdata%s%s%sfiles", Environment.getExternalStorageDirectory().getAbsolutePath(), File.separator, File.separator, File.separator, packageName, File.separator));
        }

        @Override
        public Activity getActivity() {
            return activity;
        }
    }
}
