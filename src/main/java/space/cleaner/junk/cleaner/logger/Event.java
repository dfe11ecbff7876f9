/*
 * Lists each user action reported to analytics. Every constant builds its EventLogAction once,
 * from its EventType's string and a subtype name, and get returns that same shared instance on
 * every call. Logger.writeEvent reads the pair to build its reports.
 */
package space.cleaner.junk.cleaner.logger;

public enum Event {
    BIG_BUTTON_CLEAN(EventType.BIG_BUTTON, "clean"),
    BUG_BUTTON_BOOST(EventType.BIG_BUTTON, "boost"),
    BUG_BUTTON_COOL_DOWN(EventType.BIG_BUTTON, "cool_down"),
    BUG_BUTTON_SAVE_POWER(EventType.BIG_BUTTON, "save_power"),
    BUG_BUTTON_CLEAR_NOTIFICATIONS(EventType.BIG_BUTTON, "clear_notifications"),
    BUG_BUTTON_CLEAR_DUPLICATES(EventType.BIG_BUTTON, "duplicated_photos"),

    MAIN_BUTTON_CLEAN(EventType.MAIN_BUTTON, "clean"),
    MAIN_BUTTON_BOOST(EventType.MAIN_BUTTON, "boost"),
    MAIN_BUTTON_COOL_DOWN(EventType.MAIN_BUTTON, "cool_down"),
    MAIN_BUTTON_SAVE_POWER(EventType.MAIN_BUTTON, "save_power"),
    MAIN_BUTTON_CLEAR_NOTIFICATIONS(EventType.MAIN_BUTTON, "clear_notifications"),
    MAIN_BUTTON_CLEAR_DUPLICATES(EventType.MAIN_BUTTON, "duplicated_photos"),

    FAVOURITE_TOOLS_APP_MANAGER(EventType.FAVOURITE_TOOLS, "app_manager"),
    FAVOURITE_TOOLS_LARGE_FILES(EventType.FAVOURITE_TOOLS, "big_files"),
    FAVOURITE_TOOLS_WHATS_APP(EventType.FAVOURITE_TOOLS, "whatsapp"),

    NOTIFICATION_SHOWED(EventType.NOTIFICATION, "showed"),
    NOTIFICATION_TAPPED(EventType.NOTIFICATION, "tapped");

    private final EventLogAction event;

    /**
     * Example: MAIN_BUTTON_CLEAN gets type "main_menu" and subtype "clean".
     */
    Event(EventType eventType, String eventName) {
        this.event = new EventLogAction(eventType.get(), eventName);
    }

    /**
     * Package-private, so only the logger package can read the pair.
     */
    EventLogAction get() {
        return event;
    }
}
