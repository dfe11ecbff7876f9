/*
 * Screen that lists running apps as battery-saver candidates in a three-column grid and lets the
 * user mark chosen ones as cleaned. scan runs a FragmentExecutor that adds each running app not
 * marked cleaned within the last 300000 milliseconds. clean runs one that stores the current time
 * for each selected package in private SharedPreferences and then opens the completion screen.
 * Adapter callbacks keep the count label and the button text in step with the list, posting their
 * updates through runOnUiThread.
 */
package space.cleaner.junk.cleaner.batterySaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionFragmentData;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.optimizableElements.IOptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableCollectionElementAdapter;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.utils.Utils;

public class BatterySaverFragment extends FragmentWrapper<OptimizableCollectionElementAdapter> implements IOptimizableElement {
    private TextView cleanupElementsLabel;

    /**
     * Name of the SharedPreferences file that maps each package name to the epoch millisecond time
     * it was last marked cleaned.
     */
    private static final String CLEANED_PACKAGES = "space.cleaner.battery_saver.cleared_elements";
    /**
     * Milliseconds, five minutes, that a cleaned app stays out of the scan results.
     */
    private static final int APP_CLEANED_STATE_TIMEOUT = 300000;
    private static final int ELEMENTS_COLUMN_COUNT = 3;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.battery_saver_fragment_view, container,
                false);

        View backButton = inflatedView.findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> popBack());

        cleanupElementsLabel = inflatedView.findViewById(R.id.batterySaverSize);
        cleanupElementsLabel.setText("0");

        // The fragment passes itself as the IOptimizableElement whose callbacks below update the
        // label and the button.
        elementsAdapter = new OptimizableCollectionElementAdapter(this);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), ELEMENTS_COLUMN_COUNT);
        // Every item takes one span, so each row holds ELEMENTS_COLUMN_COUNT apps.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        elementsList = inflatedView.findViewById(R.id.elementsCollection);
        elementsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                // Only the top offset is set, giving each item a 4-pixel gap above it.
                outRect.top = 4;
            }
        });
        elementsList.setLayoutManager(gridLayoutManager);
        elementsList.setAdapter(elementsAdapter);
        elementsView = elementsList;

        elementsEmptyView = inflatedView.findViewById(R.id.elementsEmptyView);
        loadingView = inflatedView.findViewById(R.id.loadingView);

        cleanButton = inflatedView.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener(v -> clean());
        // Starts at zero because no app is checked before the scan fills the list.
        cleanButton.setText(getString(R.string.batterySaverButtonText, 0));

        scan();

        onLoaded();
        return inflatedView;
    }

    @Override
    @Nullable
    public String getBoostTitle(Context context) {
        return context.getString(R.string.batterySaverBoostTitle);
    }

    @Override
    @NotNull
    protected ADMobID adMobUnitID() {
        return ADMobID.BATTERY_SAVER;
    }

    @Override
    protected void onRuntimeModeSet(String runtimeMode) {

    }

    @Override
    public void onElementClicked(OptimizableElement element) {

    }

    @Override
    public void onElementAdded(OptimizableElement element) {
        // Shows the total item count, not the checked count, which the clean button shows instead.
        runOnUiThread(() -> cleanupElementsLabel.setText(String.format(Locale.US, "%d",
                elementsAdapter.getItemCount())));
    }

    @Override
    public void onElementRemoved(OptimizableElement element) {
        runOnUiThread(() -> cleanupElementsLabel.setText(String.format(Locale.US, "%d",
                elementsAdapter.getItemCount())));
    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean isChecked) {
        runOnUiThread(() -> {
            // For example, with three apps checked the button text is batterySaverButtonText
            // formatted with 3.
            int checkedItems = elementsAdapter.getCheckedItemsCount();
            cleanButton.setText(getString(R.string.batterySaverButtonText, checkedItems));
        });
    }

    private void saveAsCleared(Context context, String packageName, long clearingTime) {
        // Writes with apply, so the disk write happens asynchronously while reads in this process
        // already see the new value.
        SharedPreferences prefs = context.getSharedPreferences(CLEANED_PACKAGES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing before putting still leaves exactly one long stored under the package name.
        editor.remove(packageName);
        editor.putLong(packageName, clearingTime);
        editor.apply();
    }

    private long getAsClearedTime(Context context, String packageName) {
        SharedPreferences prefs = context.getSharedPreferences(CLEANED_PACKAGES, Context.MODE_PRIVATE);
        // A package never marked cleaned reads 0, so the scan's timeout check always lets it
        // through.
        return prefs.getLong(packageName, 0);
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                long executionTime = System.currentTimeMillis();

                for (OptimizableElement element : Utils.getRunningApps(getContext())) {
                    long clearedTime = getAsClearedTime(getContext(), element.packageName);
                    // Skip apps cleaned within the timeout window
                    if (clearedTime + APP_CLEANED_STATE_TIMEOUT < executionTime) {
                        elementsAdapter.addItem(element);
                    }

                    // Checked after each app so a cancelled scan stops early, without undoing
                    // items already added.
                    if (isInterrupted()) {
                        return;
                    }
                }
            }
        };
        startScanning();
    }

    @Override
    protected void clean() {
        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                long executionTime = System.currentTimeMillis();
                // Only records a time per selected package; these stored times are what keep the
                // apps out of later scans.
                for (OptimizableElement element : elementsAdapter.getSelectedElements()) {
                    saveAsCleared(getContext(), element.packageName, executionTime);
                    // An interrupt leaves the remaining selected apps unrecorded, while those
                    // handled before it stay saved.
                    if (isInterrupted()) {
                        return;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Builds the completion screen from the battery-saver icon, title and completion
                // text.
                CompletionFragmentData completionFragmentData = new CompletionFragmentData(
                        R.drawable.battery_saver_complete_icon, getString(R.string.batterySaverTitle),
                        getString(R.string.batterySaverCompleteTitle));
                showCompletionFragment(completionFragmentData);
            }
        };
        startCleaning();
    }
}
