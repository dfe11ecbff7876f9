/*
 * Shows the CPU temperature and the running apps, and on the clean button stores a lowered
 * "cooled" temperature with the current time in shared preferences. onCreateView wires the views
 * and calls scan, whose executor clears the adapter, reads the temperature, adds each running app
 * and then fills four preview icons. clean derives a target from the last scanned temperature,
 * saves it and shows a completion screen. For five minutes after that save, getCPUTemperature
 * returns the saved value instead of the sensor reading, so both this screen and the static
 * notification check report the cooled figure.
 */
package space.cleaner.junk.cleaner.cpuCooler;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionFragmentData;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.main.reminder.INotificationData;
import space.cleaner.junk.cleaner.main.reminder.NotificationData;
import space.cleaner.junk.cleaner.main.reminder.NotificationType;
import space.cleaner.junk.cleaner.optimizableElements.IOptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableLinearMiniElementsAdapter;
import space.cleaner.junk.cleaner.utils.Utils;

public class CPUCoolerFragment extends FragmentWrapper<OptimizableLinearMiniElementsAdapter> implements IOptimizableElement {

    /**
     * Preferences file and keys shared by saveAsCooled, getAsCooledTime and getLastTemperature;
     * all three must use the same names or the cooled reading is never found.
     */
    private static final String COOLING_DATA = "space.cleaner.cpu_cooler.cooling_time";

    private static final String COOLING_TIME_KEY = "lastCoolingTime";

    private static final String CPU_TEMPERATURE_KEY = "lastCooledCPUTemperature";

    /**
     * 5 × 60,000 ms = 300,000 ms, the window after a cooling in which the saved temperature
     * replaces a fresh reading.
     */
    private static final int COOLING_TIMEOUT = (int)(5 * DateUtils.MINUTE_IN_MILLIS);

    private TextView temperatureLabel;

    private TextView temperatureDescriptionLabel;

    private ImageView packImage1;
    private ImageView packImage2;
    private ImageView packImage3;
    private ImageView packImage4;

    private TextView elementsCountLabel;

    /**
     * Set by the scan executor; clean bases its target on it, so a clean before any reading
     * finishes starts from 0, which clean turns into 37.
     */
    private int cpuTemperature = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cpu_cooler_fragment, container, false);

        root.findViewById(R.id.backButton).setOnClickListener((v) -> popBack());

        temperatureLabel = root.findViewById(R.id.temperatureLabel);
        // Placeholders of 0 stay until the scan posts the real reading and the count label is
        // updated per added element.
        temperatureLabel.setText(String.format(Locale.US, "%d", 0));

        temperatureDescriptionLabel = root.findViewById(R.id.descriptionLabel);
        temperatureDescriptionLabel.setText(getTemperatureDescription(0));

        elementsAdapter = new OptimizableLinearMiniElementsAdapter(this);

        elementsList = root.findViewById(R.id.elementsList);
        DividerItemDecoration dividerItemDecoration
                = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable divider = getResources().getDrawable(R.drawable.dotted_separator);
        dividerItemDecoration.setDrawable(divider);
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(dividerItemDecoration);
        elementsList.setAdapter(elementsAdapter);

        elementsView = root.findViewById(R.id.elementsView);

        packImage1 = root.findViewById(R.id.elementsPackImage1);
        packImage2 = root.findViewById(R.id.elementsPackImage2);
        packImage3 = root.findViewById(R.id.elementsPackImage3);
        packImage4 = root.findViewById(R.id.elementsPackImage4);

        elementsCountLabel = root.findViewById(R.id.elementsCountLabel);
        elementsCountLabel.setText(getString(R.string.cpuCoolerElementsDescription, 0));

        elementsEmptyView = root.findViewById(R.id.elementsEmptyView);

        loadingView = root.findViewById(R.id.loadingView);

        cleanButton = root.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener((view) -> this.clean());

        // scan installs scanningExecutor before calling startScanning, so the list and labels fill
        // in after this method returns.
        scan();
        onLoaded();
        return root;
    }

    @Override
    @Nullable
    public String getBoostTitle(Context context) {
        return context.getString(R.string.cpuCoolerBoostTitle);
    }

    @Override
    public void onElementClicked(OptimizableElement element) {

    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean state) {

    }

    @Override
    public void onElementAdded(OptimizableElement element) {
        // The label follows the adapter's current size, so every add during a scan refreshes the
        // shown count.
        elementsCountLabel.setText(getString(R.string.cpuCoolerElementsDescription, elementsAdapter.getItemCount()));
    }

    @Override
    public void onElementRemoved(final OptimizableElement element) {
        elementsCountLabel.setText(getString(R.string.cpuCoolerElementsDescription, elementsAdapter.getItemCount()));
    }

    @NotNull
    public static INotificationData getStaticNotificationDataInterface() {
        // Built only from the passed context, not this fragment's fields, so the reminder code can
        // call it without a fragment instance; getNotificationDataInterface returns the same
        // object type.
        return (context -> new NotificationData(NotificationType.CPU_COOLER,
                context.getResources().getDrawable(R.drawable.thermo_icon),
                context.getString(R.string.cpuCoolerNotificationTitle),
                "",
                context.getString(R.string.cpuCoolerNotificationButton))
        {
            @Nullable
            @Override
            public String check() {
                // Goes through getCPUTemperature, so within five minutes of a cooling this sees
                // the saved value, not the sensor.
                long cpuTemperature = getCPUTemperature(context);
                long runningAppsCount = 0;
                for (OptimizableElement el : Utils.getRunningApps(context)) {
                    runningAppsCount++;
                }
                // Both conditions must hold: e.g. 3 running apps at 72 degrees gives the ticker
                // text; 0 apps or 69 degrees gives null.
                if (runningAppsCount != 0L && cpuTemperature >= 70) {
                    return context.getString(R.string.cpuCoolerNotificationTicker,
                            runningAppsCount, cpuTemperature);
                }
                return null;
            }
        });
    }

    @Override
    protected INotificationData getNotificationDataInterface() {
        return getStaticNotificationDataInterface();
    }

    @NotNull
    @Override
    protected ADMobID adMobUnitID() {
        return ADMobID.CPU_COOLER;
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {

            @Override
            public void onPreExecute() {
                elementsAdapter.clear();
            }

            @Override
            public void onExecute() {
                // Runs before the app list is built, so the temperature is stored in the field
                // even if the loop is interrupted.
                cpuTemperature = getCPUTemperature(getContext());

                for (final OptimizableElement element : Utils.getRunningApps(getContext())) {
                    elementsAdapter.addItem(element);
                    // The interrupt check follows the add, so one more element is added after
                    // interruption before the loop stops.
                    if (this.isInterrupted()) break;
                }

                // The labels are posted with runOnUiThread rather than set directly from
                // onExecute.
                runOnUiThread(() -> {
                    temperatureLabel.setText(String.format(Locale.US, "%d", cpuTemperature));
                    temperatureDescriptionLabel.setText(getTemperatureDescription(cpuTemperature));
                });
            }

            @Override
            public void onPostExecute() {

                // Indexes 0 to 3 feed the four preview icons; a null element clears that image, so
                // with two running apps the last two icons are emptied.
                OptimizableElement element1 = elementsAdapter.getElementAt(0);
                OptimizableElement element2 = elementsAdapter.getElementAt(1);
                OptimizableElement element3 = elementsAdapter.getElementAt(2);
                OptimizableElement element4 = elementsAdapter.getElementAt(3);

                packImage1.setImageDrawable(element1 != null ? element1.icon : null);
                packImage2.setImageDrawable(element2 != null ? element2.icon : null);
                packImage3.setImageDrawable(element3 != null ? element3.icon : null);
                packImage4.setImageDrawable(element4 != null ? element4.icon : null);
            }
        };

        startScanning();
    }

    @Override
    protected void clean() {

        int orientTemperature = cpuTemperature;
        // Target is 70% of the scanned value, rounded up: 60 gives ceil(42.0) = 42.
        int targetTemperature = (int)Math.ceil(orientTemperature - orientTemperature * 0.3);
        if (targetTemperature < 25) {
            // When 70% falls below 25: a reading of 30 (target 21) keeps 30, while 25 or less,
            // including a failed reading of 0, becomes 37.
            targetTemperature = (cpuTemperature <= 25) ? 37 : cpuTemperature;
        }

        final int cooledCPUTemperature = targetTemperature;

        cleaningExecutor = new FragmentExecutor() {

            @Override
            public void onExecute() {
               // Saving the current time starts the five-minute window in which getCPUTemperature
               // returns this cooled value.
               saveAsCooled(getContext(), System.currentTimeMillis(), cooledCPUTemperature);
            }

            @Override
            public void onPostExecute() {
                // cooledCPUTemperature is final so both executor callbacks see the value computed
                // before the executor was created.
                showCompletionFragment(new CompletionFragmentData(
                        R.drawable.cpu_cooler_complete_icon,
                        getString(R.string.cpuCoolerTitle),
                        String.format(Locale.US, "%d", cooledCPUTemperature),
                        getString(R.string.cpuCoolerMeasureLabel),
                        getString(R.string.cpuCoolerCompleteTitle, getTemperatureDescription(cooledCPUTemperature))
                ));
            }
        };

        startCleaning();
    }

    @Override
    protected void onRuntimeModeSet(final String runtimeMode) {

    }

    /**
     * Bands: below 50 normal, 50 to 74 high, 75 and above extreme; e.g. 37 is normal and 75 is
     * extreme.
     */
    private String getTemperatureDescription(int temperature) {
        if (temperature < 50) {
            return getString(R.string.temperatureNormal);
        } else if (temperature < 75) {
            return getString(R.string.temperatureHigh);
        } else {
            return getString(R.string.temperatureExtremal);
        }
    }

    /**
     * Returns the saved cooled temperature while inside the timeout; otherwise reads the first
     * thermal zone, giving 51 when it is empty and 0 when the read or parse throws. With no saved
     * time, the stored 0 plus 300,000 ms is long past, so the sensor is read.
     */
    private static int getCPUTemperature(final Context context)
    {
        // Shortly after a cooling, report the temperature saved by it
        if ((getAsCooledTime(context) + COOLING_TIMEOUT) > System.currentTimeMillis()) {
            return getLastTemperature(context);
        }

        int targetTemperature = 0;

        Process process;

        try {
            // Reads only thermal_zone0 through a shell cat, then waits for the command to end
            // before reading its output.
            process = Runtime.getRuntime().exec("cat sys/class/thermal/thermal_zone0/temp");
            process.waitFor();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line =  reader.readLine();
            // Ends the process and closes its streams, so no call leaves them open.
            process.destroy();
            if (line != null) {
                float temp = Float.parseFloat(line);
                // Values of 1000 and up are taken as millidegrees: 45000 gives 45, 45100 gives
                // ceil(45.1) = 46; smaller values are taken as degrees and rounded up, so 45.5
                // gives 46.
                if (temp >= 1000) {
                    targetTemperature = (int) Math.ceil(temp / 1000);
                } else {
                    targetTemperature = (int) Math.ceil(temp);
                }
            } else {
                // An empty output yields 51, which getTemperatureDescription puts in the high
                // band.
                targetTemperature = 51;
            }
        } catch (Exception ex) {

            // Any failure, such as a number that does not parse, is logged and leaves
            // targetTemperature at 0.
            Logger.get().writeLog(CPUCoolerFragment.class, LogLevel.ERROR, ex);
        }

        return targetTemperature;
    }

    /**
     * Defaults to 0 when no cooling has been saved yet.
     */
    private static long getAsCooledTime(final Context context) {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences(COOLING_DATA, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(COOLING_TIME_KEY, 0);
    }

    private static void saveAsCooled(final Context context, long time, int cooledTemperature) {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences(COOLING_DATA, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Time and temperature go through one editor so they are written together and the window
        // never pairs a new time with an old temperature.
        editor.remove(COOLING_TIME_KEY);
        editor.remove(CPU_TEMPERATURE_KEY);

        editor.putLong(COOLING_TIME_KEY, time);
        editor.putInt(CPU_TEMPERATURE_KEY, cooledTemperature);

        // apply writes in the background without returning a result.
        editor.apply();
    }

    private static int getLastTemperature(Context context)
    {
        SharedPreferences sharedPreferences
                = context.getSharedPreferences(COOLING_DATA, Context.MODE_PRIVATE);
        // Defaults to 0 when no cooled temperature has been stored.
        return sharedPreferences.getInt(CPU_TEMPERATURE_KEY, 0);
    }
}
