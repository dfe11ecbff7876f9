package space.cleaner.junk.cleaner;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import space.cleaner.junk.cleaner.main.ActivityMain;
import space.cleaner.junk.cleaner.main.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void splashHandsOverToMainWithItsAction() throws Exception {
        Intent intent = new Intent("space.cleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE");
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, intent).setup();
        Intent started = null;
        for (int i = 0; i < 300 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            started = shadowOf(controller.get()).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
        assertEquals("space.cleaner.CPU_COOLER_NOTIFICATION_ACTION_TYPE", started.getAction());
    }
}
