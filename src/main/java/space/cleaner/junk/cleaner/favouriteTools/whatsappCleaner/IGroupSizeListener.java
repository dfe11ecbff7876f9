/*
 * Callback that reports a current size together with a total size.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner;

interface IGroupSizeListener {
    void onSizeEvent(long currentSize, long totalSize);
}
