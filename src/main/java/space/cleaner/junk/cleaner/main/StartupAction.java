package space.cleaner.junk.cleaner.main;

/**
 * Allows to send some action to MainFragment while its starting.
 * For instance, launch CPUCoolerFragment when activity starts
 */
enum StartupAction
{
    /**
     * Each constant maps to one notification action in SplashScreen and one tool in
     * MainFragment.onAttach().
     */
    OPEN_NOTIFICATION_CLEANER,
    OPEN_JUNK_CLEANER,
    OPEN_LARGE_FILES,
    OPEN_DUPLICATED_PHOTOS,
    OPEN_CPU_COOLER
}
