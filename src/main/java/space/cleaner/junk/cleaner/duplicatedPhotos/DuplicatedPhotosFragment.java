/*
 * Finds groups of duplicate photos through a bound finder service, lists them with all but one
 * copy per group preselected, and deletes the selected files. The only path to the service is
 * searchDuplicates, which blocks. Both the reminder's check and this screen's scan call it, and it
 * serializes them on a static semaphore and a static service reference that lasts for one search.
 * The scan runs on a FragmentExecutor, builds DuplicatesElement groups and hands them to
 * DuplicatesAdapter. Every check change flows through one listener that keeps the selected count,
 * byte total and button text current, and cleaning reads the checked elements back from the
 * adapter.
 */
package space.cleaner.junk.cleaner.duplicatedPhotos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldarex.duplicatesfinder.model.entity.GroupingResult;
import com.zaldarex.duplicatesfinder.model.entity.ImageModel;
import com.zaldarex.duplicatesfinder.service.DuplicateFinderService;
import com.zaldarex.duplicatesfinder.service.IDuplicatesFinderService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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
import space.cleaner.junk.cleaner.utils.Utils;

public class DuplicatedPhotosFragment extends FragmentWrapper<DuplicatesAdapter>
{
    private TextView selectedCounterView;
    /**
     * Count of checked elements across all groups. It is reset at each scan and moved by one on
     * each change reported to elementCheckedStateListener.
     */
    private volatile AtomicInteger selectedCounter = new AtomicInteger(0);

    private TextView selectedSizeView;
    /**
     * Total bytes of the checked elements, kept in step with selectedCounter by the same listener.
     */
    private volatile AtomicLong selectedSize = new AtomicLong(0);

    /**
     * Shows scan progress as current and total; it is visible only while a scan runs.
     */
    private TextView loadingTicker;

    /**
     * Set by the connection callback once the service is bound, and cleared at the end of every
     * search that reached the service, so each search binds afresh.
     */
    private static DuplicateFinderService duplicatesFinderService;
    /**
     * Held by one search at a time: the finder service tells only its last subscriber and restarts
     * a running scan, so the reminder's check and this screen's scan wait for each other.
     */
    private static Semaphore searchingSemaphore = new Semaphore(1);

    public @NotNull
    static INotificationData getStaticNotificationDataInterface()
    {
        // Builds the reminder entry. Its check() runs a full blocking search, so it must not run
        // on the main thread, where the service connection callback has to arrive.
        return context -> new NotificationData(NotificationType.DUPLICATED_PHOTOS, context.getResources()
                .getDrawable(R.drawable.photos_icon), context.getString(R.string.duplicatedPhotosNotificationTitle),
                "", context.getString(R.string.duplicatedPhotosNotificationButton))
        {
            @Override
            public @Nullable
            String check()
            {
                final List<GroupingResult> results = searchDuplicates(context, null);

                long totalSize = 0;
                int duplicatesCounter = 0;
                for (final GroupingResult result : results)
                {
                    final List<ImageModel> duplicates = result.getDuplicates();
                    // The loop stops one short of the end, so every copy but the last counts as
                    // removable, matching what the scan preselects. For example, a group of three
                    // 2 MB copies adds 2 to the counter and 4 MB to the total.
                    for (int i = 0; i < duplicates.size() - 1; i++)
                    {
                        duplicatesCounter++;
                        totalSize += duplicates.get(i).getImageSize();
                    }
                }

                // Returns null, meaning nothing to report, when no group has more than one image
                // or the counted sizes add up to zero.
                return totalSize == 0 ? null : context.getString(R.string.duplicatedPhotosNotificationTicker,
                        duplicatesCounter, Utils.convertHumanReadableBytes(totalSize));
            }
        };
    }

    @Override
    protected INotificationData getNotificationDataInterface()
    {
        return getStaticNotificationDataInterface();
    }

    @Override
    protected @NotNull
    ADMobID adMobUnitID()
    {
        return ADMobID.DUPLICATED_PHOTOS;
    }

    private DuplicatesElement.CheckedStateListener elementCheckedStateListener =
            new DuplicatesElement.CheckedStateListener()
            {
                @Override
                public void onChanged(final DuplicatesElement element, final boolean isChecked)
                {
                    // Each call moves both totals by exactly one element. The view updates are
                    // posted, so the listener can be called from any thread.
                    selectedCounter.set(selectedCounter.get() + (isChecked ? 1 : -1));
                    selectedSize.set(selectedSize.get() + (isChecked ? element.size : -element.size));

                    runOnUiThread(() -> {
                        selectedCounterView.setText(String.format(Locale.US, "%d", selectedCounter.get()));
                        selectedSizeView.setText(Utils.convertHumanReadableBytes(selectedSize.get()).toString());
                        // The button label carries the number of selected files.
                        cleanButton.setText(getString(R.string.duplicatedPhotosButtonText, selectedCounter.get()));
                    });
                }
            };

    @Override
    protected boolean isCleanOnImmediateStartup()
    {
        return false;
    }

    @Override
    protected void onRuntimeModeSet(final String mode)
    {

    }

    @Override
    public boolean isSwipeEnabled()
    {
        return false;
    }

    @Nullable
    @Override
    public String getBoostTitle(final Context context)
    {
        return context.getString(R.string.duplicatedPhotosBoostTitle);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.duplicated_photos_fragment_view, container, false);

        view.findViewById(R.id.backButton).setOnClickListener(v -> popBack());

        selectedCounterView = view.findViewById(R.id.selectedElementsCounter);
        // Zero values shown until the scan reports its first preselected elements.
        selectedCounterView.setText(String.format(Locale.US, "%d", 0));
        selectedSizeView = view.findViewById(R.id.selectedSize);
        selectedSizeView.setText(Utils.convertHumanReadableBytes(0).toString());

        elementsAdapter = new DuplicatesAdapter(getActivity());

        elementsList = view.findViewById(R.id.elementsCollection);
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        elementsList.setAdapter(elementsAdapter);

        elementsView = view.findViewById(R.id.elementsView);
        elementsEmptyView = view.findViewById(R.id.elementsEmptyView);
        loadingView = view.findViewById(R.id.loadingView);
        loadingTicker = view.findViewById(R.id.loadingTicker);
        loadingTicker.setText(getString(R.string.duplicatedPhotosTickerText, 0, 0));

        TextView checkingStateDescriptionView = view.findViewById(R.id.checkingSwitcherDescription);

        SwitchCompat checkingSwitcher = view.findViewById(R.id.checkingSwitcher);
        // The switch checks or unchecks every group at once. Through
        // DuplicatesElement.changeCheckingState, switching back on restores only the elements that
        // were checked before, not all of them. Each real change reaches
        // elementCheckedStateListener, so the totals follow.
        checkingSwitcher.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            elementsAdapter.changeSelectionForItems(isChecked);
            checkingStateDescriptionView.setText(getString(isChecked ? R.string.duplicatedPhotosUncheckTitle
                    : R.string.duplicatedPhotosCheckTitle));
        });

        cleanButton = view.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener((v) -> clean());
        cleanButton.setText(getString(R.string.duplicatedPhotosButtonText, 0));

        // Starts the background search at once; the list fills as groups arrive.
        scan();

        onLoaded();

        return view;
    }

    @Override
    protected void scan()
    {
        scanningExecutor = new FragmentExecutor()
        {
            @Override
            protected void onPreExecute()
            {
                // Totals and list are reset before each scan, so a rescan does not add to the
                // previous counts.
                loadingTicker.setVisibility(View.VISIBLE);
                selectedCounter.set(0);
                selectedSize.set(0);
                elementsAdapter.clear();
            }

            @Override
            public void onExecute()
            {
                // Progress reports come from the finder and are posted to the UI thread to update
                // the ticker.
                IDuplicatesFinderProgressListener callback = (current, total) -> runOnUiThread(() ->
                        loadingTicker.setText(getString(R.string.duplicatedPhotosTickerText, current, total)));

                // Blocks this worker until the finder finishes or the thread is interrupted; an
                // interrupted search yields an empty list.
                for (GroupingResult result : searchDuplicates(getContext(), callback))
                {
                    List<ImageModel> duplicates = result.getDuplicates();
                    List<DuplicatesElement> elementsGroup = new ArrayList<>();
                    for (int i = 0; i < duplicates.size(); i++)
                    {
                        // every duplicate except the last one of the group is preselected for removal
                        final DuplicatesElement element = new DuplicatesElement(duplicates.get(i).getPath(),
                                duplicates.get(i).getImageSize(), duplicates.get(i).getCreationDate(),
                                i != duplicates.size() - 1);
                        element.setOnCheckedChangeListener(elementCheckedStateListener);
                        elementsGroup.add(element);

                        if (element.isChecked())
                        {
                            // The constructor sets the checked flag without notifying, so
                            // preselected elements are counted here by hand. Posting keeps these
                            // count updates on the UI thread.
                            runOnUiThread(() -> elementCheckedStateListener.onChanged(element, true));
                        }

                        // On interruption the inner loop stops. The partial group is still added
                        // below, and the outer check then ends the scan.
                        if (isInterrupted())
                        {
                            break;
                        }
                    }

                    // The group is dated by its last element, which is the copy left unchecked.
                    DuplicatesElement lastElement = elementsGroup.get(elementsGroup.size() - 1);
                    elementsAdapter.addElement(new DuplicatesAdapter.DuplicatesElementsGroup
                            (lastElement.creationDate, elementsGroup));

                    if (isInterrupted())
                    {
                        return;
                    }
                }
            }

            @Override
            protected void onPostExecute()
            {
                // Hides the progress ticker once the scan is over.
                loadingTicker.setVisibility(View.GONE);
            }
        };

        startScanning();
    }

    @Override
    protected void clean()
    {
        cleaningExecutor = new FragmentExecutor()
        {
            @Override
            public void onExecute()
            {
                // Only elements still checked when cleaning starts are deleted. A failed delete is
                // logged, and the loop goes on to the next file.
                final List<DuplicatesElement> selectedItems = elementsAdapter.getSelectedElements();
                for (final DuplicatesElement element : selectedItems)
                {
                    if (!new File(element.path).delete())

                    {
                        Logger.get().writeLog(this, LogLevel.WARNING, String.format(Locale.US,
                                "An error occurred while deleting %s file", element.path));
                    }

                    if (isInterrupted())
                    {
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute()
            {
                // The list is emptied after deleting; it is not rescanned.
                elementsAdapter.clear();

                showCompletionFragment(new CompletionFragmentData(R.drawable.speed_booster_complete_icon,
                        getString(R.string.duplicatedPhotosTitle), getString(R.string.duplicatedPhotosCompleteTitle)));
            }
        };

        startCleaning();
    }

    // Binds the finder service and blocks the calling thread until the scan is complete
    private static List<GroupingResult> searchDuplicates(final Context context,
                                                         final @Nullable IDuplicatesFinderProgressListener progressListener)
    {
        // Starts empty, so every early exit returns an empty list rather than null.
        List<GroupingResult> results = new ArrayList<>();

        // Per-call gates: the first opens when the service is bound, the second when the finder
        // reports completion.
        final Semaphore finderStartingSemaphore = new Semaphore(0);
        final Semaphore finderScanningSemaphore = new Semaphore(0);

        ServiceConnection serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                duplicatesFinderService = ((DuplicateFinderService.LocalBinder) service).getService();
                finderStartingSemaphore.release();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                duplicatesFinderService = null;
            }
        };

        IDuplicatesFinderService finderListener = new IDuplicatesFinderService()
        {
            @Override
            public void onProgressChanged(int current, int total)
            {
                if (progressListener != null)
                {
                    progressListener.onFinderProgressChanged(current, total);
                }
            }

            @Override
            public void onScanningComplete()
            {
                finderScanningSemaphore.release();
            }
        };

        try
        {
            // Waits for any other search to finish first, because both would share the single
            // static service reference.
            searchingSemaphore.acquire();
        } catch (InterruptedException ex)
        {
            // A search given up while waiting for its turn finds nothing; the thread stays
            // interrupted.
            Thread.currentThread().interrupt();
            return results;
        }

        if (duplicatesFinderService == null)
        {
            // onServiceConnected is delivered on the main thread. This call must therefore come
            // from another thread, or the acquire below would never return.
            context.bindService(new Intent(context, DuplicateFinderService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);

            try
            {
                finderStartingSemaphore.acquire();
            } catch (InterruptedException ex)
            {
                // If interrupted, the search is given up: the binding is released, the thread stays
                // interrupted and an empty list is returned.
                Logger.get().writeLog(DuplicatedPhotosFragment.class, LogLevel.ERROR, ex);
                context.unbindService(serviceConnection);
                duplicatesFinderService = null;
                Thread.currentThread().interrupt();
            }
        }

        // Still null here only if the wait for binding was interrupted; then the scan is skipped
        // and the empty list is returned.
        if (duplicatesFinderService != null)
        {
            // Subscribing before starting the finder ensures a quick completion is not reported
            // before this listener can release the scanning gate.
            duplicatesFinderService.subscribe(finderListener);
            duplicatesFinderService.findDuplicates();

            try
            {
                finderScanningSemaphore.acquire();

                List<GroupingResult> groupingResults = duplicatesFinderService.getDuplicatedImages();
                // A null answer from the service is treated as no groups found.
                results = groupingResults == null ? new ArrayList<>() : groupingResults;
            } catch (InterruptedException ex)
            {
                // An unfinished scan has no results to read; the thread stays interrupted.
                Logger.get().writeLog(DuplicatedPhotosFragment.class, LogLevel.ERROR, ex);
                Thread.currentThread().interrupt();
            }

            // Unbinding and nulling the reference after every search means the next caller's null
            // check binds the service again.
            context.unbindService(serviceConnection);
            duplicatesFinderService = null;
        }

        // Released on every path that acquired it, including interrupted waits, so a failed search
        // never blocks later ones.
        searchingSemaphore.release();
        return results;
    }
}
