/*
 * Single shared logger for analytics events and diagnostic lines. writeEvent sends an Event's type
 * and subtype to Firebase Analytics and to AppMetrica. All writeLog overloads end in
 * writeLog(Class, LogLevel, String): object overloads use the object's runtime class, and
 * throwable overloads turn the throwable into its message plus stack frames. That method writes a
 * tab-separated line to Logcat, sends ERROR and UNCAUGHT lines to Crashlytics, and makes sure the
 * log file exists.
 */
package space.cleaner.junk.cleaner.logger;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import space.cleaner.junk.cleaner.Application;

public class Logger {

    private static final String LOG_TAG = "#CLEANER";
    /**
     * Created eagerly when the class loads, so the log path is fixed then.
     */
    private static final Logger instance = new Logger();
    private static final String EVENT_TAG = "user_action_event";
    private File logFile;

    private Logger() {
        // Example: "<storage root>/<Application.appName>.log".
        this.logFile = new File(String.format(Locale.US, "%s%s%s.log", Environment.getExternalStorageDirectory().getAbsolutePath(), File.separator, Application.appName));
    }

    public static Logger get() {
        synchronized (instance) {
            return instance;
        }
    }

    public void writeEvent(Context context, Event event) {
        EventLogAction eventLog = event.get();

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // Example: NOTIFICATION_TAPPED sends a bundle {"notification": "tapped"} under the event
        // name user_action_event, and AppMetrica gets "notification: tapped".
        bundle.putString(eventLog.type, eventLog.subType);
        firebaseAnalytics.logEvent(EVENT_TAG, bundle);

        YandexMetrica.reportEvent(event.get().toString());
    }

    public void writeLog(Class classType, LogLevel logLevel, String message) {
        // A new formatter on each call keeps SimpleDateFormat, which is not thread-safe, from
        // being shared between callers.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        // Produces lines such as "[<time>\tActivityMain\tWARNING] message".
        String log = String.format(Locale.US, "[%s\t%s\t%s] %s",
                dateFormatter.format(new Date(System.currentTimeMillis())),
                classType.getSimpleName(),
                logLevel.name(),
                message);
        // Every level, ERROR included, goes to Logcat at debug priority under the #CLEANER tag.
        Log.d(LOG_TAG, log);
        // Reported before the log file is touched, so a file that can't be created loses no report.
        if (logLevel == LogLevel.ERROR || logLevel == LogLevel.UNCAUGHT) {
            // The full formatted line becomes the exception message, so Crashlytics gets the time,
            // class and level too.
            Crashlytics.logException(new RuntimeException(log));
        }
        try {
            // createNewFile returns false when it cannot create the file; an IOException is only
            // printed, and neither case reaches the caller.
            if (!logFile.exists() && !logFile.createNewFile()) {
                Log.e(LOG_TAG, "Could not create log file");
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeLog(Object object, LogLevel logLevel, String message) {
        // Uses the runtime class, so a subclass instance logs under the subclass's name.
        writeLog(object.getClass(), logLevel, message);
    }

    public void writeLog(Object object, LogLevel logLevel, Throwable throwable) {
        writeLog(object.getClass(), logLevel, throwable);
    }

    public void writeLog(Class classType, LogLevel logLevel, Throwable throwable) {
        // Message and stack trace are joined on two lines, the frames flattened by
        // Arrays.toString; a throwable with no message logs "null" as its first line.
        writeLog(classType, logLevel, String.format(Locale.US, "%s\n%s", throwable.getLocalizedMessage(), Arrays.toString(throwable.getStackTrace())));
    }

}
