/*
 * Lists installed apps with their install date as the description and sorts them by date, name or
 * size from a radio group. Deleting handles the checked apps one at a time: the worker thread
 * opens the system uninstall screen on the UI thread and then blocks on a semaphore.
 * onActivityResult checks whether the package still exists, stores the outcome and releases the
 * semaphore, so the worker adds the freed size and moves on. The total is shown in a completion
 * modal when the work ends.
 */
package space.cleaner.junk.cleaner.favouriteTools.appManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionModalData;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.optimizableElements.IOptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableLinearElementsAdapter;
import space.cleaner.junk.cleaner.utils.HumanReadableSize;
import space.cleaner.junk.cleaner.utils.Utils;

public class AppManagerFragment extends FragmentWrapper<OptimizableLinearElementsAdapter> implements IOptimizableElement {

    /**
     * Its checked button also sets the order after each scan finishes.
     */
    private RadioGroup sortingSelector;
    private static final int APP_DELETING_REQUEST_CODE = 1000;
    /**
     * The layout of the install date that the scan writes into each description and the date sort
     * reads back.
     */
    private static final String INSTALL_DATE_PATTERN = "dd.MM.yyyy";
    /**
     * Holds no permits, so each acquire waits for the one release made per returned uninstall
     * screen.
     */
    private final Semaphore deletingSemaphore = new Semaphore(0);
    /**
     * Set by the worker before it opens the uninstall screen and read in onActivityResult to see
     * whether that package is gone.
     */
    private volatile String deletingPackage = "";
    /**
     * True only when the last package was uninstalled; the worker sets it back to false after
     * counting the size.
     */
    private final AtomicBoolean deletingResult = new AtomicBoolean(false);

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        final View fragmentLayout = layoutInflater.inflate(R.layout.app_manager_fragment_view, viewGroup, false);

        final View backButton = fragmentLayout.findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> popBack());

        sortingSelector = fragmentLayout.findViewById(R.id.sortingSelectors);
        sortingSelector.setOnCheckedChangeListener(((buttonView, checkedId) -> sortElements(checkedId)));
        //Setting elements list
        elementsAdapter = new OptimizableLinearElementsAdapter(this);
        elementsList = fragmentLayout.findViewById(R.id.elementsList);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(itemDecoration);
        elementsList.setAdapter(elementsAdapter);
        elementsView = fragmentLayout.findViewById(R.id.elementsView);
        elementsEmptyView = fragmentLayout.findViewById(R.id.elementsEmptyView);
        loadingView = fragmentLayout.findViewById(R.id.loadingView);
        cleanButton = fragmentLayout.findViewById(R.id.deleteButton);

        cleanButton.setOnClickListener(v -> clean());
        cleanButton.setText(getString(R.string.appManagerButtonText, 0));

        scan();
        onLoaded();
        return fragmentLayout;
    }

    @NotNull
    @Override
    protected ADMobID adMobUnitID() {
        return ADMobID.APP_MANAGER;
    }

    @Nullable
    @Override
    public String getBoostTitle(Context context) {
        return null;
    }

    @Override
    protected void onRuntimeModeSet(String runtimeMode) {
    }


    @Override
    public void onElementClicked(OptimizableElement element) {

    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean isChecked) {
        runOnUiThread(()->{
            cleanButton.setText(getString(R.string.appManagerButtonText, elementsAdapter.getCheckedItemsCount()));
        });
    }

    @Override
    public void onElementRemoved(OptimizableElement element) {
    }

    @Override
    public void onElementAdded(OptimizableElement element) {
    }

    /**
     * Sorts the adapter's list in place and then refreshes it; an id that matches no case, such as
     * -1 when no button is checked, leaves the order unchanged but still refreshes.
     */
    private void sortElements(final int sortingCategory) {
        switch (sortingCategory) {
            case R.id.sortByDateSelector:
                // The description holds the install date as dd.MM.yyyy text, so the dates it shows
                // are compared, not the text: 10.12.2019 sorts before 02.01.2020.
                final SimpleDateFormat installDateFormat = new SimpleDateFormat(INSTALL_DATE_PATTERN, Locale.US);
                Collections.sort(elementsAdapter.getElements(), (o1, o2) -> Long.compare(getInstallTime(installDateFormat, o1), getInstallTime(installDateFormat, o2)));
                break;
            case R.id.sortByNameSelector:
                // Alphabetical by title, ignoring case.
                Collections.sort(elementsAdapter.getElements(), (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));
                break;
            case R.id.sortBySizeSelector:
                // Largest first: a 5 MB app comes before a 2 MB one, and equal sizes compare as 0.
                Collections.sort(elementsAdapter.getElements(), (o1, o2) -> (o2.size < o1.size) ? -1 : (o2.size == o1.size ? 0 : 1));
                break;
        }
        elementsAdapter.notifyDataSetChanged();
    }

    /**
     * The install day that the element's description shows, or 0 when it can't be read.
     */
    private static long getInstallTime(SimpleDateFormat installDateFormat, OptimizableElement element) {
        try {
            // Parsing gives midnight of that day, so apps installed on the same day compare equal
            // and keep their order because Collections.sort is stable; an unreadable description
            // gives 0 and sorts first.
            return installDateFormat.parse(element.description).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                final PackageManager packageManager = getContext().getPackageManager();
                // Each app is looked up again; one that can no longer be found is logged and left
                // out of the list.
                for (final OptimizableElement element : Utils.getInstalledApps(getContext())) {
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = packageManager.getPackageInfo(element.packageName, 0);
                        final SimpleDateFormat formatter = new SimpleDateFormat(INSTALL_DATE_PATTERN, Locale.US);
                        element.description = formatter.format(packageInfo.firstInstallTime);
                        // Starts unchecked so the button count starting at 0 stays correct.
                        element.isChecked = false;
                        elementsAdapter.addItem(element);
                    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                        Logger.get().writeLog(this, LogLevel.ERROR, nameNotFoundException);
                    }
                    // Checked after each app, so stopping a scan leaves the apps added so far in
                    // the list.
                    if(isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            public void onPreExecute() {
                elementsAdapter.clear();
            }

            @Override
            public void onPostExecute() {
                // Reapplies the chosen order to the freshly filled list.
                sortElements(sortingSelector.getCheckedRadioButtonId());
            }
        };
        startScanning();
    }

    @Override
    protected void clean() {
        // Atomic because the worker adds to it and onPostExecute reads it.
        final AtomicLong cleanedFilesSize = new AtomicLong(0);
        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                final Iterator<OptimizableElement> elementsIterator = elementsAdapter.getSelectedElements().iterator();
                while (elementsIterator.hasNext() && !isInterrupted()) {
                    try {
                        final OptimizableElement element = elementsIterator.next();
                        final Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        intent.setData(Uri.parse(String.format(Locale.US, "package:%s", element.packageName)));
                        deletingPackage = element.packageName;
                        // The uninstall screen has to be started from the UI thread; the worker
                        // then waits below.
                        runOnUiThread(() -> startActivityForResult(intent, APP_DELETING_REQUEST_CODE));
                        // Blocks until onActivityResult has judged this package.
                        deletingSemaphore.acquire();
                        if (deletingResult.get()) {
                            // Counts the size only when the package is gone: deleting 30 MB and 12
                            // MB apps and cancelling the second gives 30 MB.
                            cleanedFilesSize.set(cleanedFilesSize.get() + element.size);
                            deletingResult.set(false);
                        }
                        // The row is removed whether the uninstall happened or was cancelled.
                        elementsAdapter.removeItem(element);
                    } catch (InterruptedException interruptedException) {
                        // An interrupted wait is logged and the loop condition then decides
                        // whether to go on.
                        Logger.get().writeLog(this, LogLevel.ERROR, interruptedException);
                    }
                }
            }

            @Override
            public void onExecutionFinished() {
                // Puts the working layout back when the work ends.
                setWorkingLayout();
            }

            @Override
            public void onPostExecute() {
                // Splits the byte total into a number and a unit for the modal.
                final HumanReadableSize humanReadableSize = Utils.convertHumanReadableBytes(cleanedFilesSize.get());
                showCompletionModal(new CompletionModalData(getString(R.string.appManagerCompleteTitle), humanReadableSize.size, humanReadableSize.measure));
            }
        };
        startCleaning();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes fall through to the base handling only.
        if (requestCode == APP_DELETING_REQUEST_CODE) {
            try {
                // resultCode is not used; the package still being found means it was not
                // uninstalled, as when the user cancels.
                getContext().getPackageManager().getApplicationInfo(deletingPackage, 0);
                deletingResult.set(false);
            } catch (PackageManager.NameNotFoundException e) {
                deletingResult.set(true);
            }
            // Released in every case so the waiting worker always wakes, including after a cancel.
            deletingSemaphore.release();
        }
    }
}
