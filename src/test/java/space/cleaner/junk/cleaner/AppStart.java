package space.cleaner.junk.cleaner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import space.cleaner.junk.cleaner.main.SplashScreen;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, not part of the test run: launches SplashScreen (with the
 * notification action given in -Dstart.action), follows it to the screen it hands over to, prints
 * that screen's visible texts and writes a picture of it to -Dstart.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // An empty action means a normal launcher start.
        String action = System.getProperty("start.action", "");
        Intent intent = new Intent(action.isEmpty() ? Intent.ACTION_MAIN : action);
        Activity splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();

        Intent next = null;
        // Runs the main looper up to 500 times 10 ms, about five seconds, until SplashScreen
        // starts its next activity; the sleep gives other threads time.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("SplashScreen did not hand over");
        }

        // The next screen is built from the intent SplashScreen sent, so its action and extras
        // reach it too.
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        // About two seconds more for the new screen to settle before it is read.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getSimpleName() + (next.getAction() != null ? " (" + next.getAction() + ")" : ""));
        printTexts(root);

        // The decor view must have been laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    /**
     * Prints the texts on screen: a tool open in a menuFrame covers the screen under it, and the
     * pager's other page lies off screen.
     */
    private static void printTexts(View view) {
        // Hidden or off-screen views are skipped with all their children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            View menuFrame = group.findViewById(R.id.menuFrame);
            // Only an open tool in a menuFrame directly under this group is printed; it covers the
            // rest of the group.
            if (menuFrame != null && menuFrame.getParent() == group && ((ViewGroup) menuFrame).getChildCount() > 0) {
                printTexts(menuFrame);
                return;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
