/*
 * Shows a list of files handed in through the fragment's arguments. The user can open one in
 * another app or delete the checked ones. onCreateView wires the list and its adapter, then calls
 * scan. scan copies the parcelable element list from the arguments into the adapter, inside a
 * FragmentExecutor passed to startScanning. clean builds a second executor for startCleaning: it
 * deletes each selected file, drops it from the adapter and sums the freed bytes, which
 * onPostExecute shows in a completion modal. The file-count label is rewritten from the adapter's
 * item count whenever the adapter reports an element added or removed.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.filesGroup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.Application;
import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.Groups;
import space.cleaner.junk.cleaner.fragmentWrapper.BackAction;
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

public class WhatsappCleanerFilesGroupFragment extends FragmentWrapper<OptimizableLinearElementsAdapter> implements IOptimizableElement {
    private TextView foundedFilesLabel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.whatsapp_cleaner_files_group_fragment_view, container, false);
        setBackAction(BackAction.POP_BACK);
        myView.findViewById(R.id.backButton).setOnClickListener((View v) -> popBack());
        foundedFilesLabel = myView.findViewById(R.id.filesTitleLabel);
        // The label starts at 0 and is only updated by the element added and removed callbacks
        // below.
        foundedFilesLabel.setText(String.format(Locale.US, "%d", 0));
        // The adapter gets this fragment as its IOptimizableElement, so its click, add and remove
        // events arrive in the overrides of this class.
        elementsAdapter = new OptimizableLinearElementsAdapter(this);
        elementsList = myView.findViewById(R.id.elementsList);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(dividerItemDecoration);
        elementsList.setAdapter(elementsAdapter);
        elementsView = elementsList;
        elementsEmptyView = myView.findViewById(R.id.elementsEmptyView);
        loadingView = myView.findViewById(R.id.loadingView);
        cleanButton = myView.findViewById(R.id.deleteButton);
        cleanButton.setOnClickListener((View v) -> clean());
        // scan is called before onLoaded, so the scanning executor is already set up when onLoaded
        // runs.
        scan();
        onLoaded();
        return myView;
    }

    @Override
    protected void onRuntimeModeSet(String mode) {

    }

    @Override
    @NotNull
    protected ADMobID adMobUnitID() {
        // Selects the ad unit used for this screen.
        return ADMobID.WHATSAPP_CLEANER;
    }

    @Override
    public void onElementClicked(OptimizableElement element) {
        // For these elements the packageName field holds the file path, and it is opened as a
        // File.
        File file = new File(element.packageName);
        String fileMimeType = Utils.getFileMimeType(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The read grant lets the receiving app open the content URI without file access of its
        // own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri;
        // The authority is the app package name plus ".fileProvider" and must match a provider
        // declared by the app. FileProvider throws IllegalArgumentException for a file outside
        // that provider's configured paths.
        uri = FileProvider.getUriForFile(getContext(), String.format(Locale.US, "%s.fileProvider", Application.packageName), file);
        intent.setDataAndType(uri, fileMimeType);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Logger.get().writeLog(this, LogLevel.ERROR, exception);
        }
    }

    @Override
    public void onElementAdded(OptimizableElement element) {
        // Shows the adapter's current count, so after three elements are added the label reads
        // "3".
        foundedFilesLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getItemCount()));
    }

    @Override
    public void onElementRemoved(OptimizableElement element) {
        foundedFilesLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getItemCount()));
    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean selected) {

    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                Bundle fragmentArguments = getArguments();
                // Missing arguments are treated as a programming error. A bundle without the
                // element list just leaves the adapter empty.
                if (fragmentArguments == null) {
                    throw new RuntimeException("Elements bundle is not set");
                }
                ArrayList<OptimizableElement> elements = fragmentArguments.getParcelableArrayList(Groups.ELEMENTS_KEY);
                if (elements != null) {
                    elementsAdapter.addAll(elements);
                }
            }
        };
        startScanning();
    }

    @Override
    protected void clean() {
        // A mutable holder is needed because the anonymous executor can only capture effectively
        // final locals. It carries the total from onExecute to onPostExecute.
        AtomicLong cleanedFilesSize = new AtomicLong(0);
        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                List<OptimizableElement> selectedItems = elementsAdapter.getSelectedElements();
                for (OptimizableElement element : selectedItems) {
                    // Interruption is checked before and after each file, so cleaning stops
                    // between files, never partway through one.
                    if (isInterrupted()) {
                        break;
                    }
                    File file = new File(element.packageName);
                    // Only successful deletes add to the freed size, but the element is removed
                    // from the list either way. Example: checked files of 1 MB and 2 MB where the
                    // second delete fails give a total of 1 MB, and both rows disappear.
                    if (file.delete()) {
                        cleanedFilesSize.set(cleanedFilesSize.get() + element.size);
                    }
                    elementsAdapter.removeItem(element);
                    if (isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                // Splits the byte total into a number and a unit for the modal.
                HumanReadableSize cleanedSize = Utils.convertHumanReadableBytes(cleanedFilesSize.get());
                showCompletionModal(new CompletionModalData(getString(R.string.largeFilesCompleteTitle), cleanedSize.size, cleanedSize.measure));
            }

            @Override
            public void onExecutionFinished() {
                // Puts the working layout back after cleaning finishes.
                setWorkingLayout();
            }
        };
        startCleaning();
    }

    @Nullable
    @Override
    public String getBoostTitle(Context context) {
        // No boost title is provided for this screen.
        return null;
    }
}
