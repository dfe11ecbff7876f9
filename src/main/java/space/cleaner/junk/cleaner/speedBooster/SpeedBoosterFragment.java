/*
 * Lists running apps that the user can select and stop to free memory, and shows the checked count
 * and total size. onCreateView binds the views and the adapter, then calls scan, which fills the
 * adapter through a FragmentExecutor and skips packages recorded as cleared within the last five
 * minutes. Adapter callbacks arrive through the IOptimizableElement methods, which keep
 * cleanupSize, the labels and the button text in step with the checked items. clean kills the
 * selected apps through a second FragmentExecutor, records the packages that had no usable pid,
 * and then shows a completion screen.
 */
package space.cleaner.junk.cleaner.speedBooster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionFragmentData;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.optimizableElements.IOptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableLinearElementsAdapter;
import space.cleaner.junk.cleaner.utils.HumanReadableSize;
import space.cleaner.junk.cleaner.utils.Utils;

public class SpeedBoosterFragment extends FragmentWrapper<OptimizableLinearElementsAdapter>
        implements IOptimizableElement {
    /**
     * Name of the SharedPreferences file; each key is a package name mapped to the millisecond
     * time it was last cleared.
     */
    private static final String CLEANED_PACKAGES = "space.cleaner.speed_booster.cleared_elements";
    /**
     * 1000 * 60 * 5 = 300000 ms; scan hides a package until this much time has passed since its
     * stored clear time.
     */
    private static final int APP_CLEANED_STATE_TIMEOUT = 1000 * 60 * 5; // 5 minutes
    private TextView cleanupMeasuresLabel;
    private TextView cleanupSizeLabel;
    private TextView elementsSizeLabel;

    /** the size stored as bytes */
    private AtomicLong cleanupSize = new AtomicLong(0);

    @NotNull
    @Override
    protected ADMobID adMobUnitID() {
        return ADMobID.SPEED_BOOSTER;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.speed_booster_fragment_view, container, false);
        view.findViewById(R.id.backButton).setOnClickListener((v) -> {
            getFragmentManager().popBackStack();
        });
        cleanupSizeLabel = view.findViewById(R.id.speedBoosterTitleLabel);
        cleanupMeasuresLabel = view.findViewById(R.id.speedMeasureTitleLabel);
        elementsSizeLabel = view.findViewById(R.id.elementsSizeLabel);
        // Starts as a human-readable zero-byte string; the add and remove callbacks later replace
        // it with a plain count of checked items.
        elementsSizeLabel.setText(Utils.convertHumanReadableBytes(0).toString());

        // The adapter must exist before setAdapter below and before scan, which clears it and
        // fills it; the flag hides element descriptions.
        elementsAdapter = new OptimizableLinearElementsAdapter(this, OptimizableLinearElementsAdapter.FLAG_HIDE_DESCRIPTION);

        elementsList = view.findViewById(R.id.runningAppsList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        elementsList.setLayoutManager(linearLayoutManager);
        elementsList.setAdapter(elementsAdapter);

        elementsView = view.findViewById(R.id.runningAppsView);
        elementsEmptyView = view.findViewById(R.id.elementsEmptyView);
        loadingView = view.findViewById(R.id.loadingView);

        cleanButton = view.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener(v -> clean());
        // The button text is formatted with the number of selected elements, so it starts at zero
        // until something is checked.
        cleanButton.setText(getString(R.string.speedBoosterButtonText, 0/*selected elements*/));
        // Scanning starts only after every view and the adapter are assigned, because the executor
        // callbacks use them.
        scan();
        onLoaded();
        return view;
    }

    @Override
    @Nullable
    public String getBoostTitle(Context context) {
        return context.getString(R.string.speedBoosterBoostTitle);
    }

    @Override
    public void onElementAdded(OptimizableElement element) {
        runOnUiThread(() -> {
            // Shows how many items are checked, not how many are listed, even though it runs on
            // add.
            elementsSizeLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getCheckedItemsCount()));
        });
    }

    @Override
    public void onElementRemoved(OptimizableElement element) {
        runOnUiThread(() -> {
            elementsSizeLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getCheckedItemsCount()));
        });
    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean checked) {
        runOnUiThread(() -> {
            long prevSize = cleanupSize.get();
            // Example: checking elements of 2000 and 3000 bytes gives 5000, and unchecking the
            // 2000-byte one leaves 3000. The value is read and then set inside the UI-thread
            // runnable.
            cleanupSize.set(prevSize + (checked ? element.size : -element.size));
            HumanReadableSize humanReadableSize = Utils.convertHumanReadableBytes(cleanupSize.get());
            // Only the number is shown here, with two decimals; the unit goes into the separate
            // measure label.
            cleanupSizeLabel.setText(String.format(Locale.US, "%.2f", humanReadableSize.size));
            cleanupMeasuresLabel.setText(humanReadableSize.measure);

            cleanButton.setText(getString(R.string.speedBoosterButtonText, elementsAdapter.getCheckedItemsCount()));
        });
    }

    private void saveAsCleared(Context context, String pkg, long ts) {
        SharedPreferences preferences = context.getSharedPreferences(CLEANED_PACKAGES, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        // After this editor is applied, the key holds ts. apply updates the in-memory preferences
        // at once and writes to disk in the background.
        e.remove(pkg);
        e.putLong(pkg, ts);
        e.apply();
    }

    private long getAsClearedTime(Context context, String pkg) {
        SharedPreferences preferences = context.getSharedPreferences(CLEANED_PACKAGES, Context.MODE_PRIVATE);
        // Returns 0 for a package that was never cleared, which scan treats as long expired.
        return preferences.getLong(pkg, 0);
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onPreExecute() {
                // Resets the total and the list so that a rescan starts from zero instead of
                // adding to the earlier results.
                cleanupSize.set(0L);
                elementsAdapter.clear();
            }

            @Override
            public void onExecute() {
                Context context = getContext();
                long cts = System.currentTimeMillis();
                for (OptimizableElement runningApp : Utils.getRunningApps(context)) {
                    // Example: a package never cleared gives 0 + 300000, far below the current
                    // time, so it is listed. A package cleared at time T stays hidden until the
                    // current time passes T + 300000.
                    if (getAsClearedTime(getContext(), runningApp.packageName) + APP_CLEANED_STATE_TIMEOUT < cts) {
                        elementsAdapter.addItem(runningApp);
                    }
                    // The check runs after each app, so an interrupt stops the loop but keeps the
                    // apps already added.
                    if (isInterrupted()) {
                        break;
                    }
                }
            }
        };
        startScanning();
    }

    @Override
    public void onElementClicked(OptimizableElement element) {

    }

    @Override
    protected void onRuntimeModeSet(String runtimeMode) {

    }

    @Override
    protected void clean() {
        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                long cts = System.currentTimeMillis();
                ActivityManager activityService = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                for (OptimizableElement selectedElement : elementsAdapter.getSelectedElements()) {
                    activityService.killBackgroundProcesses(selectedElement.packageName);
                    // pid is tested with instanceof before the cast, and zero counts as no pid.
                    // Elements with a pid get a kill signal, killProcess and a second
                    // package-level kill, and they are not recorded. The others are only killed by
                    // package name and then saved as cleared, so the next scan hides them for five
                    // minutes.
                    if(selectedElement.pid instanceof Integer && (int)selectedElement.pid != 0) {
                        Process.sendSignal((int) selectedElement.pid, Process.SIGNAL_KILL);
                        Process.killProcess((int) selectedElement.pid);
                        activityService.killBackgroundProcesses(selectedElement.packageName);

                    } else {
                        saveAsCleared(getContext(), selectedElement.packageName, cts);
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Runs after onExecute and shows the completion screen with the speed booster icon
                // and two strings.
                showCompletionFragment(new CompletionFragmentData(
                        R.drawable.speed_booster_complete_icon,
                        getString(R.string.speedBoosterTitle),
                        getString(R.string.speedBoosterCompleteTitle)));
            }
        };
        startCleaning();
    }
}
