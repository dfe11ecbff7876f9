/*
 * Callbacks marking the start and the end of a cleaning run.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner;

interface IGroupElementListener {
    void onCleaningStart();
    void onCleaningComplete();
}
