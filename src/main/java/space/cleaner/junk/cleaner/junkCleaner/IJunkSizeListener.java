/*
 * Callback for a size change, carrying the old and new byte totals.
 */
package space.cleaner.junk.cleaner.junkCleaner;

interface IJunkSizeListener {
    void onSizeEvent(long oldSize, long newSize);
}
