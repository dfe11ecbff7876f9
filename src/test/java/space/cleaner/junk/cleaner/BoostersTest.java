/*
 * Drives ActivityMain's speed booster, battery saver and CPU cooler screens under Robolectric
 * through the Robo helpers. Each test installs apps, opens a tool from the main page, checks its
 * labels and list, cleans, reads the completion screen and reopens the tool. Cleared apps and the
 * last cooling time are kept in shared preferences with time stamps. Tests backdate those stamps
 * past five minutes to show that the tool counts them again. A fake thermal file feeds the cooler
 * and is removed after each test.
 */
package space.cleaner.junk.cleaner;

import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import space.cleaner.junk.cleaner.batterySaver.BatterySaverFragment;
import space.cleaner.junk.cleaner.cpuCooler.CPUCoolerFragment;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionFragment;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.main.ActivityMain;
import space.cleaner.junk.cleaner.speedBooster.SpeedBoosterFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BoostersTest {
    /**
     * In milliseconds; tests subtract it plus one more second, so the stamp is clearly past the
     * limit.
     */
    private static final long FIVE_MINUTES = 5 * 60 * 1000;
    /**
     * The cooler runs `cat` on this path, relative to the working directory as on a phone.
     */
    private final File thermalFile = new File("sys/class/thermal/thermal_zone0/temp");
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void removeThermalFile() {
        thermalFile.delete();
    }

    /**
     * Starts each visit from the main screen: the main page's child back stack is emptied, the
     * tool's button is clicked, and the method returns once the tool's loading view is no longer
     * visible.
     */
    private <T extends FragmentWrapper> T open(ActivityMain activity, int button, Class<T> tool) {
        Fragment main = Robo.page(activity, 0);
        main.getChildFragmentManager().popBackStackImmediate(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        activity.findViewById(button).performClick();
        T fragment = Robo.shown(main, tool);
        Robo.idleUntil(() -> fragment.getView().findViewById(R.id.loadingView).getVisibility() != android.view.View.VISIBLE);
        return fragment;
    }

    private static int count(Fragment fragment, int list) {
        return ((RecyclerView) fragment.getView().findViewById(list)).getAdapter().getItemCount();
    }

    /**
     * Clicks the tool's clean button and returns the CompletionFragment then shown on the main
     * page.
     */
    private static CompletionFragment clean(ActivityMain activity, Fragment tool) {
        Robo.click(tool, R.id.cleanButton);
        return Robo.shown(Robo.page(activity, 0), CompletionFragment.class);
    }

    @Test
    public void speedBoosterKillsTheCheckedAppsAndLeavesThemOutForFiveMinutes() throws Exception {
        Robo.installApp("com.example.chat", "Chat", 3000);
        Robo.installApp("com.example.maps", "Maps", 2000);
        ActivityMain activity = Robo.startMain();
        SpeedBoosterFragment booster = open(activity, R.id.boosterButton, SpeedBoosterFragment.class);

        RecyclerView apps = booster.getView().findViewById(R.id.runningAppsList);
        assertEquals(2, apps.getAdapter().getItemCount());
        assertEquals(context.getString(R.string.speedBoosterButtonText, 2), Robo.text(booster, R.id.cleanButton));
        // The labels equal the summed third arguments of the checked apps over 1024, to two
        // places. With both apps checked, 5000 / 1024 = 4.88; after Maps is unchecked, 3000 / 1024
        // = 2.93.
        assertEquals("4.88", Robo.text(booster, R.id.speedBoosterTitleLabel));
        // Row order is not assumed: Maps is found by its title.
        int maps = "Maps".equals(Robo.text(Robo.row(apps, 0), R.id.elementTitle)) ? 0 : 1;
        ((CheckBox) Robo.row(apps, maps).findViewById(R.id.elementCheckbox)).setChecked(false);
        // Lets the screen react to the unchecked box before the labels are read.
        Robo.idleFor(50);
        assertEquals(context.getString(R.string.speedBoosterButtonText, 1), Robo.text(booster, R.id.cleanButton));
        assertEquals("2.93", Robo.text(booster, R.id.speedBoosterTitleLabel));

        CompletionFragment completion = clean(activity, booster);
        assertEquals(context.getString(R.string.speedBoosterCompleteTitle), Robo.text(completion, R.id.completionMessage));
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        // Robolectric's shadow reports the package last passed to killBackgroundProcesses; here it
        // is Chat, the app left checked.
        assertEquals("com.example.chat", shadowOf(activityManager).getBackgroundPackage());

        booster = open(activity, R.id.boosterButton, SpeedBoosterFragment.class);
        // Chat, cleared moments ago, is left out, so one app remains.
        assertEquals(1, count(booster, R.id.runningAppsList));

        // Cleared just over five minutes ago: listed again.
        context.getSharedPreferences("space.cleaner.speed_booster.cleared_elements", Context.MODE_PRIVATE).edit()
                .putLong("com.example.chat", System.currentTimeMillis() - FIVE_MINUTES - 1000).apply();
        booster = open(activity, R.id.boosterButton, SpeedBoosterFragment.class);
        assertEquals(2, count(booster, R.id.runningAppsList));
    }

    @Test
    public void batterySaverSavesTheCheckedAppsAndLeavesThemOutForFiveMinutes() throws Exception {
        Robo.installApp("com.example.chat", "Chat", 3000);
        Robo.installApp("com.example.maps", "Maps", 2000);
        ActivityMain activity = Robo.startMain();
        BatterySaverFragment saver = open(activity, R.id.saverButton, BatterySaverFragment.class);

        // The size label counts the listed apps: 2 before cleaning, and 1 after, because the saved
        // app stays out on reopening.
        assertEquals("2", Robo.text(saver, R.id.batterySaverSize));
        assertEquals(context.getString(R.string.batterySaverButtonText, 2), Robo.text(saver, R.id.cleanButton));
        // Unchecks the grid's first tile, whichever app it shows.
        RecyclerView grid = saver.getView().findViewById(R.id.elementsCollection);
        ((CheckBox) Robo.row(grid, 0).findViewById(R.id.elementCheckbox)).setChecked(false);
        Robo.idleFor(50);
        assertEquals(context.getString(R.string.batterySaverButtonText, 1), Robo.text(saver, R.id.cleanButton));

        CompletionFragment completion = clean(activity, saver);
        assertEquals(context.getString(R.string.batterySaverCompleteTitle), Robo.text(completion, R.id.completionMessage));
        saver = open(activity, R.id.saverButton, BatterySaverFragment.class);
        assertEquals("1", Robo.text(saver, R.id.batterySaverSize));
    }

    @Test
    public void backWhileTheClearedAppsFirstLoadReturnsToTheMainScreen() throws Exception {
        Robo.installApp("com.example.chat", "Chat", 3000);
        // A large file of cleared apps makes the scan's first read of it slow: an interrupt sent
        // while it loads is dropped by the preferences, and the scan then waits for the screen.
        File cleared = new File(context.getDataDir(), "shared_prefs/space.cleaner.battery_saver.cleared_elements.xml");
        cleared.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(cleared)) {
            writer.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
            for (int i = 0; i < 100000; i++) {
                writer.write("    <long name=\"com.example.old" + i + "\" value=\"0\" />\n");
            }
            writer.write("</map>\n");
        }
        ActivityMain activity = Robo.startMain();
        Fragment main = Robo.page(activity, 0);
        activity.findViewById(R.id.saverButton).performClick();
        BatterySaverFragment saver = Robo.shown(main, BatterySaverFragment.class);
        // Back is pressed only after the clean button has gone, the state in which this test needs
        // back to arrive.
        Robo.idleUntil(() -> saver.getView().findViewById(R.id.cleanButton).getVisibility() == android.view.View.GONE);

        // The back press and the wait for an empty back stack must both finish within
        // withinTenSeconds' limit.
        Robo.withinTenSeconds(() -> {
            activity.onBackPressed();
            Robo.idleUntil(() -> main.getChildFragmentManager().getBackStackEntryCount() == 0);
        });
        // Opening another tool afterwards shows that the main screen still responds.
        open(activity, R.id.boosterButton, SpeedBoosterFragment.class);
    }

    /**
     * Writes a reading and a newline to the thermal file, creating its directories first.
     */
    private void thermal(String value) throws IOException {
        thermalFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(thermalFile)) {
            writer.write(value + "\n");
        }
    }

    @Test
    public void cpuCoolerCoolsToItsTargetAndReportsItForFiveMinutes() throws Exception {
        Robo.installApp("com.example.chat", "Chat", 3000);
        thermal("63000");
        ActivityMain activity = Robo.startMain();
        CPUCoolerFragment cooler = open(activity, R.id.coolerButton, CPUCoolerFragment.class);

        // The file holds 63000, which the screen shows as 63 and counts as high.
        assertEquals("63", Robo.text(cooler, R.id.temperatureLabel));
        assertEquals(context.getString(R.string.temperatureHigh), Robo.text(cooler, R.id.descriptionLabel));
        // One installed app, so the element count reads 1.
        assertEquals(context.getString(R.string.cpuCoolerElementsDescription, 1), Robo.text(cooler, R.id.elementsCountLabel));

        // 63 less 30 % is 44.1, rounded up.
        CompletionFragment completion = clean(activity, cooler);
        assertEquals("45", Robo.text(completion, R.id.completionLargeTitle));
        assertEquals(context.getString(R.string.cpuCoolerCompleteTitle, context.getString(R.string.temperatureNormal)),
                Robo.text(completion, R.id.completionComment));

        cooler = open(activity, R.id.coolerButton, CPUCoolerFragment.class);
        // Within five minutes of cooling, the screen shows the cooled 45, not the file's 63.
        assertEquals("45", Robo.text(cooler, R.id.temperatureLabel));

        context.getSharedPreferences("space.cleaner.cpu_cooler.cooling_time", Context.MODE_PRIVATE).edit()
                .putLong("lastCoolingTime", System.currentTimeMillis() - FIVE_MINUTES - 1000).apply();
        cooler = open(activity, R.id.coolerButton, CPUCoolerFragment.class);
        // With the stamp backdated past five minutes, the file's reading shows again.
        assertEquals("63", Robo.text(cooler, R.id.temperatureLabel));
    }

    @Test
    public void cpuCoolerKeepsLowReadingsAndReplacesUnreadOnes() throws Exception {
        ActivityMain activity = Robo.startMain();
        // Whole degrees: 30 less 30 % is under 25, so 30 stays; 20 and less report 37.
        String[][] cases = {{"30", "30"}, {"20", "37"}, {"90.2", "64"}};
        for (String[] reading : cases) {
            // The cooling time is cleared before each case, so every run starts from the file's
            // reading, not from an earlier result.
            context.getSharedPreferences("space.cleaner.cpu_cooler.cooling_time", Context.MODE_PRIVATE).edit().clear().apply();
            thermal(reading[0]);
            CPUCoolerFragment cooler = open(activity, R.id.coolerButton, CPUCoolerFragment.class);
            assertEquals(reading[1], Robo.text(clean(activity, cooler), R.id.completionLargeTitle));
        }

        // No thermal file: cat prints nothing and 51 is read.
        thermalFile.delete();
        context.getSharedPreferences("space.cleaner.cpu_cooler.cooling_time", Context.MODE_PRIVATE).edit().clear().apply();
        CPUCoolerFragment cooler = open(activity, R.id.coolerButton, CPUCoolerFragment.class);
        assertEquals("51", Robo.text(cooler, R.id.temperatureLabel));
        // 51 less 30 % is 35.7, rounded up to 36.
        assertTrue(Robo.text(clean(activity, cooler), R.id.completionLargeTitle).equals("36"));
    }
}
