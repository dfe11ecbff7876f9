/*
 * Callback telling a listener whether a junk group should be shown.
 */
package space.cleaner.junk.cleaner.junkCleaner;

interface IJunkVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
