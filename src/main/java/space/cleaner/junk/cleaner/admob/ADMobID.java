package space.cleaner.junk.cleaner.admob;

/**
 * Maps each app screen to the AdMob ad unit ID string that ADLoader requests for it; get returns
 * that string unchanged.
 */
public enum ADMobID {
    NATIVE("YOUR_ADMOB_NATIVE_UNIT_ID"),
    ON_START("YOUR_ADMOB_ON_START_UNIT_ID"),
    JUNK_CLEANER("YOUR_ADMOB_JUNK_CLEANER_UNIT_ID"),
    SPEED_BOOSTER("YOUR_ADMOB_SPEED_BOOSTER_UNIT_ID"),
    BATTERY_SAVER("YOUR_ADMOB_BATTERY_SAVER_UNIT_ID"),
    NOTIFICATION_CLEANER("YOUR_ADMOB_NOTIFICATION_CLEANER_UNIT_ID"),
    CPU_COOLER("YOUR_ADMOB_CPU_COOLER_UNIT_ID"),
    /**
     * Shares the ID string of NATIVE, so both resolve to one ad unit.
     */
    DUPLICATED_PHOTOS("YOUR_ADMOB_NATIVE_UNIT_ID"),
    APP_MANAGER("YOUR_ADMOB_APP_MANAGER_UNIT_ID"),
    LARGE_FILES("YOUR_ADMOB_LARGE_FILES_UNIT_ID"),
    WHATSAPP_CLEANER("YOUR_ADMOB_WHATSAPP_CLEANER_UNIT_ID"),
    APP_LOCKER("YOUR_ADMOB_APP_LOCKER_UNIT_ID");

    private final String id;

    ADMobID(String id) {
        this.id = id;
    }

    public String get() {
        return this.id;
    }
}
