package space.cleaner.junk.cleaner.logger;

/**
 * Severity given to Logger.writeLog; ERROR and UNCAUGHT are also sent to Crashlytics.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    UNCAUGHT
}
