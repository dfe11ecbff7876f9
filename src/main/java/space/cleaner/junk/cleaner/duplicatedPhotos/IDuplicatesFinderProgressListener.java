/*
 * Callback for reporting how many files a duplicate search has processed out of max.
 */
package space.cleaner.junk.cleaner.duplicatedPhotos;

public interface IDuplicatesFinderProgressListener {
    void onFinderProgressChanged(int filesProcessed, int max);
}
