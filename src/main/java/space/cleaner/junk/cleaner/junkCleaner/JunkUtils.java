/*
 * File helpers for junk scanning: read a file's extension, total a directory's size, and empty a
 * directory.
 */
package space.cleaner.junk.cleaner.junkCleaner;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

class JunkUtils {
    /**
     * The extension is read from the file's URI form through MimeTypeMap.
     */
    static String getFileExtension(File file) {
        return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
    }

    /**
     * A missing path counts 0, a plain file its length and an unreadable directory 0; otherwise
     * sizes are summed recursively, e.g. a directory with a 10-byte file and a subdirectory
     * holding 5 bytes gives 15.
     */
    static long getFolderSize(File directory) {
        if (!directory.exists()) {
            return 0;
        }

        long size = 0;
        if (!directory.isDirectory()) {
            return directory.length();
        }

        String[] fileList = directory.list();
        if (fileList == null) {
            return 0;
        }

        for (String fileEntry : fileList) {
            File file = new File(directory, fileEntry);

            size += !file.isDirectory() ? file.length() : getFolderSize(file);
        }

        return size;
    }

    /**
     * Deletes all that a directory holds, keeping the directory; true when all of it is gone.
     */
    static boolean deleteFolderContent(File directory) {
        // A null listing, as for a non-directory, reports failure.
        File[] files = directory.listFiles();
        if (files == null) {
            return false;
        }

        boolean deleted = true;
        for (File file : files) {
            // A subdirectory is emptied before its own delete, since File.delete cannot remove a
            // non-empty directory; the &= keeps going after a failure so the remaining entries are
            // still tried.
            if (file.isDirectory()) {
                deleted &= deleteFolderContent(file);
            }
            deleted &= file.delete();
        }
        return deleted;
    }
}
