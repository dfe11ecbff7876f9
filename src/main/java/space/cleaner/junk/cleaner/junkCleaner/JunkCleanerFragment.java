/*
 * Screen that scans for junk in five categories and cleans what the user leaves checked. The group
 * objects are made once and kept across view rebuilds; each time the view is built, listeners are
 * attached to them. Those listeners keep three running byte totals: found, selected for cleanup
 * and cleaned. Scanning and cleaning run in executors supplied by the base class. The found and
 * selected totals drive the header labels and the clean button. After a scan, only groups with a
 * non-zero size are handed to the row adapter. After cleaning, the cleaned total is shown on a
 * completion screen.
 */
package space.cleaner.junk.cleaner.junkCleaner;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionFragmentData;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.main.reminder.INotificationData;
import space.cleaner.junk.cleaner.main.reminder.NotificationData;
import space.cleaner.junk.cleaner.main.reminder.NotificationType;
import space.cleaner.junk.cleaner.utils.HumanReadableSize;
import space.cleaner.junk.cleaner.utils.Utils;

public class JunkCleanerFragment extends FragmentWrapper<JunkAdapter> {
    private TextView junkSizeLabel;
    private TextView junkMeasuresLabel;

    /**
     * Found, selected and cleaned byte totals; they are changed from the group listeners and reset
     * at the start of each scan.
     */
    private volatile AtomicLong junkSize = new AtomicLong(0);
    private volatile AtomicLong cleanupJunkSize = new AtomicLong(0);
    private volatile AtomicLong cleanedSize = new AtomicLong(0);
    private List<Junk> junks = new ArrayList<>();
    /**
     * Guards the group list so a rebuilt view reuses the same five groups instead of adding five
     * more.
     */
    private boolean isJunksAssigned = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.junk_cleaner_fragment_view, container, false);
        view.findViewById(R.id.backButton).setOnClickListener(v -> getFragmentManager().popBackStack());

        junkSizeLabel = view.findViewById(R.id.junkSizeTitleLabel);
        junkMeasuresLabel = view.findViewById(R.id.junkMeasureTitleLabel);

        // Labels start at zero until the first size event arrives.
        HumanReadableSize humanReadableSize = Utils.convertHumanReadableBytes(0);
        junkSizeLabel.setText(String.format(Locale.US, "%.2f", humanReadableSize.size));
        junkMeasuresLabel.setText(humanReadableSize.measure);

        if (!isJunksAssigned) {
            junks.add(new Junks.MemoryJunk(getActivity(), R.drawable.clean_memory_icon, getString(R.string.cleanMemoryBlockText)));
            junks.add(new Junks.CacheJunk(getActivity(), R.drawable.clean_cache_icon, getString(R.string.cleanCacheBlockText)));
            junks.add(new Junks.ADJunk(getActivity(), R.drawable.clean_ad_icon, getString(R.string.cleanADBlockText)));
            junks.add(new Junks.OldAPKJunk(getActivity(), R.drawable.clean_old_apk_icon, getString(R.string.cleanOldAPKText)));
            junks.add(new Junks.MoreJunk(getActivity(), R.drawable.clean_more_icon, getString(R.string.cleanMoreText)));
            isJunksAssigned = true;
        }

        // Listeners are attached again on every view build so their label and button updates reach
        // the views just inflated.
        for (Junk junk : junks) {
            prepareJunk(junk);
        }

        elementsAdapter = new JunkAdapter(getContext());
        elementsList = view.findViewById(R.id.junksList);
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.setAdapter(elementsAdapter);
        elementsView = elementsList;
        elementsEmptyView = view.findViewById(R.id.junksEmptyView);
        loadingView = view.findViewById(R.id.junksLoadingBar);

        cleanButton = view.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener(v -> clean());
        cleanButton.setText(getString(R.string.junkCleanerButtonText,
                Utils.convertHumanReadableBytes(cleanupJunkSize.get()).toString()));

        // The scan starts as soon as the view exists.
        scan();
        onLoaded();

        return view;
    }

    @NotNull
    @Override
    protected ADMobID adMobUnitID() {
        return ADMobID.JUNK_CLEANER;
    }

    @Override
    protected INotificationData getNotificationDataInterface() {
        return getStaticNotificationDataInterface();
    }

    /**
     * Static so notification code can get the data without a fragment instance; check() always
     * returns null.
     */
    @NotNull
    public static INotificationData getStaticNotificationDataInterface() {
        return context -> new NotificationData(NotificationType.JUNK_CLEANER,
                context.getResources().getDrawable(R.drawable.broom_icon),
                context.getString(R.string.junkCleanerTitle),
                context.getString(R.string.junkCleanNotificationTicker),
                context.getString(R.string.junkCleanNotificationButton)) {
            @Nullable
            @Override
            public String check() {
                return null;
            }
        };
    }

    @Override
    protected void onRuntimeModeSet(String runtimeMode) {

    }

    @Nullable
    @Override
    public String getBoostTitle(Context context) {
        return context.getString(R.string.junkCleanerBoostTitle);
    }

    /**
     * Groups are destroyed here so their listeners stop holding the fragment's views.
     */
    @Override
    public void onDestroy() {
        for (Junk junk : junks) {
            junk.destroy();
        }
        super.onDestroy();
    }

    /**
     * Each total grows by newSize minus oldSize, e.g. an event (100, 140) adds 40 to the found
     * total. Label and button updates go through runOnUiThread so they are safe to call from a
     * worker.
     */
    private void prepareJunk(Junk junk) {
        junk.setOnTotalSizeChanged((oldSize, newSize) -> {
            long totalSize = junkSize.get();
            junkSize.set(totalSize + (newSize - oldSize));
            HumanReadableSize humanReadableSize = Utils
                    .convertHumanReadableBytes(junkSize.get());

            runOnUiThread(() -> {
                junkSizeLabel.setText(String.format(Locale.US, "%.2f", humanReadableSize.size));
                junkMeasuresLabel.setText(humanReadableSize.measure);
            });
        });

        junk.setOnCheckedElementsSizeChanged((oldSize, newSize) -> {
            long totalSize = cleanupJunkSize.get();
            cleanupJunkSize.set(totalSize + (newSize - oldSize));
            runOnUiThread(() -> cleanButton.setText(getString(R.string.junkCleanerButtonText,
                    Utils.convertHumanReadableBytes(cleanupJunkSize.get()).toString())));
        });

        // Only newSize is added, since Junk reports cleaned bytes as (0, cleaned).
        junk.setOnCleanedSizeChanged((oldSize, newSize) -> {
            long currentSize = cleanedSize.get();
            cleanedSize.set(currentSize + newSize);
        });
    }

    @Override
    protected void scan() {
        // The totals are zeroed and old rows cleared before any group scans, so new size events
        // start from zero.
        scanningExecutor = new FragmentExecutor() {
            @Override
            protected void onPreExecute() {
                junkSize.set(0);
                cleanupJunkSize.set(0);
                cleanedSize.set(0);
                elementsAdapter.clear();
            }

            @Override
            public void onExecute() {
                for (Junk junk : junks) {
                    junk.scan();
                }
            }

            // Groups with nothing found are hidden and left out of the list; if interrupted, only
            // groups checked so far are listed.
            @Override
            public void onExecutionFinished() {
                List<Junk> data = new ArrayList<>();
                for (int i = 0; i < junks.size(); i++) {
                    if (junks.get(i).getSize() == 0) {
                        junks.get(i).hide();
                    } else {
                        junks.get(i).show();
                        data.add(junks.get(i));
                    }

                    if (isInterrupted()) {
                        break;
                    }
                }

                elementsAdapter.setItems(data);
                elementsAdapter.notifyDataSetChanged();
                setWorkingLayout();
            }
        };
        startScanning();
    }

    @Override
    protected void clean() {
        // Groups are cleaned one at a time in list order, stopping after the current one if
        // interrupted.
        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                for (Junk junk : junks) {
                    junk.clean();
                    if (isInterrupted()) {
                        break;
                    }
                }
            }

            // The completion screen shows the bytes that the cleaned-size listeners have summed.
            @Override
            public void onPostExecute() {
                showCompletionFragment(new CompletionFragmentData(R.drawable.junk_cleaner_complete_icon,
                        getString(R.string.junkCleanerTitle), getString(R.string.junkCleaningCompleteTitle,
                        Utils.convertHumanReadableBytes(cleanedSize.get()).toString())));
            }
        };
        startCleaning();
    }
}
