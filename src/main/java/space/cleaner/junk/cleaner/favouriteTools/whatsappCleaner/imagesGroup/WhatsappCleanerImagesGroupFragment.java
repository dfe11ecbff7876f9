/*
 * Takes the OptimizableElement list stored under Groups.ELEMENTS_KEY in the arguments, sorts its
 * files into one ImagesAdapter group per day of last modification, and fills the list. The delete
 * button removes the adapter's selected files. scan and clean each build a FragmentExecutor whose
 * onExecute runs off the UI thread, then hand it to FragmentWrapper's startScanning or
 * startCleaning. The view fields inherited from FragmentWrapper are set in onCreateView before
 * scan(), so those steps find them in place.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.imagesGroup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.Groups;
import space.cleaner.junk.cleaner.fragmentWrapper.BackAction;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionModalData;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.utils.HumanReadableSize;
import space.cleaner.junk.cleaner.utils.Utils;

/**
 * Shows one pre-collected group of WhatsApp images, passed in through the fragment arguments, by
 * the day they were saved, and deletes the selected ones.
 */
public class WhatsappCleanerImagesGroupFragment extends FragmentWrapper<ImagesAdapter> {
    /**
     * Shows the count of files passed in: 0 when the view is created, then the real count once the
     * scan has read the arguments.
     */
    private TextView foundedFilesLabel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whatsapp_cleaner_images_group_fragment_view, container, false);
        setBackAction(BackAction.POP_BACK);
        view.findViewById(R.id.backButton).setOnClickListener(v -> popBack());
        foundedFilesLabel = view.findViewById(R.id.filesTitleLabel);
        foundedFilesLabel.setText(String.format(Locale.US, "%d", 0));

        elementsAdapter = new ImagesAdapter(getActivity());
        elementsList = view.findViewById(R.id.elementsList);
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.setAdapter(elementsAdapter);
        elementsView = elementsList;
        elementsEmptyView = view.findViewById(R.id.elementsEmptyView);
        loadingView = view.findViewById(R.id.loadingView);

        // Checking keeps only the images the user had chosen; unchecking clears every image.
        SwitchCompat checkingSwitcher = view.findViewById(R.id.checkingSwitcher);
        checkingSwitcher.setOnCheckedChangeListener((buttonView, isChecked) -> elementsAdapter.changeSelectionForItems(isChecked));

        cleanButton = view.findViewById(R.id.deleteButton);
        cleanButton.setOnClickListener(v -> clean());

        // Runs only after every view field above is set, as its executor writes to elementsAdapter
        // and foundedFilesLabel.
        scan();
        onLoaded();
        return view;
    }

    @Override
    protected void onRuntimeModeSet(String mode) {

    }

    @NotNull
    @Override
    protected ADMobID adMobUnitID() {
        return ADMobID.WHATSAPP_CLEANER;
    }

    @Nullable
    @Override
    public String getBoostTitle(Context context) {
        return null;
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                ArrayList<OptimizableElement> elements = getArguments().getParcelableArrayList(Groups.ELEMENTS_KEY);
                // Without the list nothing is grouped and the label keeps 0.
                if (elements == null) {
                    return;
                }

                // One group a day, newest first; the element's packageName holds the file path.
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                // Keys in yyyyMMdd sort the same way as text and as time, so the reversed
                // comparison puts later days first.
                Map<String, List<ImagesElement>> days = new TreeMap<>((day1, day2) -> day2.compareTo(day1));
                for (OptimizableElement element : elements) {
                    // A file that no longer exists reports 0, so it is filed under the day the
                    // epoch falls on in the default time zone and its group comes last.
                    long modified = new File(element.packageName).lastModified();
                    // DateFormat.format takes the boxed long as milliseconds.
                    String day = dayFormat.format(modified);
                    if (!days.containsKey(day)) {
                        days.put(day, new ArrayList<>());
                    }
                    // Within a day, elements keep their order from the arguments.
                    days.get(day).add(new ImagesElement(element.packageName, element.size, modified, true));
                }

                List<ImagesAdapter.ImagesGroup> groups = new ArrayList<>();
                for (List<ImagesElement> dayElements : days.values()) {
                    // The group takes the creationDate of its first element; every element in the
                    // list shares the same day key.
                    groups.add(new ImagesAdapter.ImagesGroup(dayElements.get(0).creationDate, dayElements));
                }
                elementsAdapter.addAll(groups);
                // Counts every element passed in; the label is set on the UI thread because
                // onExecute runs on the executor's own thread.
                runOnUiThread(() -> foundedFilesLabel.setText(String.format(Locale.US, "%d", elements.size())));
            }
        };
        startScanning();
    }

    @Override
    protected void clean() {
        // Shared by onExecute on the worker thread and onPostExecute on the UI thread.
        AtomicLong cleanedFilesSize = new AtomicLong(0);
        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                for (ImagesElement element : elementsAdapter.getSelectedElements()) {
                    // Checked before each deletion, so a stopped clean leaves the files it has not
                    // reached both on disk and in the list.
                    if (isInterrupted()) {
                        break;
                    }
                    // Only deletions that succeed add to the freed size; a failed one is logged
                    // instead.
                    if (new File(element.path).delete()) {
                        cleanedFilesSize.addAndGet(element.size);
                    } else {
                        Logger.get().writeLog(this, LogLevel.WARNING, String.format(Locale.US,
                                "An error occurred while deleting %s file", element.path));
                    }
                    // The row is dropped whether or not the delete succeeded, with each removal
                    // posted to the UI thread one element at a time.
                    runOnUiThread(() -> elementsAdapter.remove(element));
                }
            }

            @Override
            public void onPostExecute() {
                // Turns the byte total into a number and a unit for the modal.
                HumanReadableSize cleanedSize = Utils.convertHumanReadableBytes(cleanedFilesSize.get());
                showCompletionModal(new CompletionModalData(getString(R.string.whatsAppCleanerCompleteTitle), cleanedSize.size, cleanedSize.measure));
            }

            @Override
            public void onExecutionFinished() {
                setWorkingLayout();
            }
        };
        startCleaning();
    }
}
