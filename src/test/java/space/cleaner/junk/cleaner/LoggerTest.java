/*
 * Checks the Logger singleton under Robolectric by reading what ShadowLog recorded. An INFO line
 * must reach logcat under the #CLEANER tag and the log file, but not the Crashlytics tag. An ERROR
 * must also reach the Crashlytics tag with its throwable. Events must reach the analytics tag, and
 * the crash handler must log once and pass the exception on.
 */
package space.cleaner.junk.cleaner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import space.cleaner.junk.cleaner.logger.Event;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.main.ActivityMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * True when any entry under the tag contains the text as a substring, so assertions need not
     * match the whole logged message.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void errorGoesToLogcatTheLogFileAndTheCrashReports() throws Exception {
        // The log file's location is read from the singleton's private logFile field by
        // reflection.
        Field field = Logger.class.getDeclaredField("logFile");
        field.setAccessible(true);
        File logFile = (File) field.get(Logger.get());
        // Creating the directory and deleting any earlier file means exists() after the first
        // write proves that write created it.
        logFile.getParentFile().mkdirs();
        logFile.delete();
        assertEquals(Application.appName + ".log", logFile.getName());

        Logger.get().writeLog(this, LogLevel.INFO, "plain line");
        // The entry holds the caller's simple class name, a tab, then the level; passing this
        // yields LoggerTest.
        assertTrue(logged("#CLEANER", "LoggerTest\tINFO] plain line"));
        assertTrue(logFile.exists());
        assertFalse(logged("Crashlytics", "plain line"));

        // For an exception the logged text is its message, while the Crashlytics tag receives the
        // throwable itself.
        Logger.get().writeLog(this, LogLevel.ERROR, new IllegalStateException("broken"));
        assertTrue(logged("#CLEANER", "LoggerTest\tERROR] broken"));
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(item -> item.throwable.getMessage().contains("broken")));
    }

    @Test
    public void eventsGoToTheAnalytics() {
        Logger.get().writeEvent(RuntimeEnvironment.getApplication(), Event.MAIN_BUTTON_CLEAN);
        assertTrue(logged("FirebaseAnalytics", "user_action_event main_menu=clean"));
        // AppMetrica hands its events to its own service, declared in the app's manifest.
        Context context = RuntimeEnvironment.getApplication();
        // resolveService finds this intent only when the manifest declares a service with a
        // matching filter for this action, category, scheme and package.
        Intent metrica = new Intent("com.yandex.metrica.IMetricaService").addCategory(Intent.CATEGORY_DEFAULT)
                .setData(Uri.parse("metrica://" + context.getPackageName())).setPackage(context.getPackageName());
        assertEquals("com.yandex.metrica.MetricaService", context.getPackageManager().resolveService(metrica, 0).serviceInfo.name);
    }

    @Test
    public void uncaughtExceptionsAreLoggedAndPassedOn() {
        List<Throwable> passedOn = new ArrayList<>();
        // Set before the activity starts, so the handler the activity installs wraps this one and
        // forwarding can be observed.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        // A recreated main screen does not log a crash once more for each time it was created.
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // Three creations in all; the count of one below shows the wrapping does not stack.
        main.recreate();
        main.recreate();

        RuntimeException crash = new RuntimeException("crash");
        // Calls the installed handler directly, as the runtime would for an uncaught throw,
        // without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, ShadowLog.getLogsForTag("#CLEANER").stream().filter(item -> item.msg.contains("ActivityMain\tUNCAUGHT] crash")).count());
        assertEquals(1, passedOn.size());
        // The very same exception object is forwarded, not a wrapper.
        assertEquals(crash, passedOn.get(0));
    }
}
