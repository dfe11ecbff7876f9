/*
 * Recursively searches external storage for files larger than 10 MB, lists them largest first, and
 * deletes the ones the user selects. onCreateView assigns the views to fields inherited from
 * FragmentWrapper and then calls scan. scan builds an executor whose onExecute fills the adapter
 * and whose onPostExecute sorts it. clean builds a second executor that deletes the selected
 * files, totals the bytes freed and shows them in a completion modal. The adapter reports
 * additions, removals and clicks back to this fragment through IOptimizableElement, and a static
 * notification hook reuses the same recursive search to report a count and a total size.
 */
package space.cleaner.junk.cleaner.favouriteTools.largeFiles;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.Application;
import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionModalData;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.main.reminder.INotificationData;
import space.cleaner.junk.cleaner.main.reminder.NotificationData;
import space.cleaner.junk.cleaner.main.reminder.NotificationType;
import space.cleaner.junk.cleaner.optimizableElements.IOptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableLinearElementsAdapter;
import space.cleaner.junk.cleaner.utils.HumanReadableSize;
import space.cleaner.junk.cleaner.utils.Utils;

public class LargeFilesFragment extends FragmentWrapper<OptimizableLinearElementsAdapter> implements IOptimizableElement {

    /**
     * 1048576 * 10 is 10,485,760 bytes, and every comparison uses a strict greater-than, so a file
     * of exactly that size is never listed.
     */
    private static final int MINIMUM_LARGE_FILE_SIZE = 1048576 * 10; // 10 mb

    private TextView foundedFilesLabel;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.large_files_fragment_view, container, false);

        view.findViewById(R.id.backButton).setOnClickListener(v -> popBack());

        foundedFilesLabel = view.findViewById(R.id.largeFilesTitleLabel);
        // The label starts at 0 and is then rewritten from the adapter's item count each time an
        // element is added or removed.
        foundedFilesLabel.setText(String.format(Locale.US, "%d", 0));

        // The adapter is given this fragment as its IOptimizableElement, which routes element
        // clicks and list changes back to the callbacks below.
        elementsAdapter = new OptimizableLinearElementsAdapter(this);
        elementsList = view.findViewById(R.id.elementsList);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(
                AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(dividerItemDecoration);
        elementsList.setAdapter(elementsAdapter);

        // These inherited fields are all assigned before scan() runs, so they are set by the time
        // the scanning executor starts.
        elementsView = elementsList;
        elementsEmptyView = view.findViewById(R.id.elementsEmptyView);
        loadingView = view.findViewById(R.id.loadingView);
        cleanButton = view.findViewById(R.id.deleteButton);
        cleanButton.setOnClickListener(v -> clean());

        scan();
        onLoaded();

        return view;
    }

	
	@Override
	protected void onRuntimeModeSet(String mode)
	{
	
	}

    @Override
    public void onElementClicked(OptimizableElement element) {
        // For this tool, packageName holds the file's absolute path, because scan() stores
        // getAbsolutePath() in that slot.
        File file = new File(element.packageName);
        String mime = Utils.getFileMimeType(file);

        // The file is passed as a FileProvider content URI with a read grant rather than as a raw
        // path. The authority "<package>.fileProvider" must match the provider the app declares,
        // and getUriForFile throws if the file lies outside that provider's configured paths.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(getContext(),
                String.format(Locale.US, "%s.fileProvider", Application.packageName),
                file),
                mime);

        // If no installed app can open the MIME type, the failure is only logged and nothing is
        // shown to the user.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.get().writeLog(this, LogLevel.ERROR, e);
        }
    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean isChecked) { }

    @Override
    public void onElementAdded(OptimizableElement element) {
        // The label is recomputed from the adapter's count instead of being incremented, so it
        // always equals the number of listed items.
        foundedFilesLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getItemCount()));
    }

    @Override
    public void onElementRemoved(OptimizableElement element) {
        foundedFilesLabel.setText(String.format(Locale.US, "%d", elementsAdapter.getItemCount()));
    }

    @NotNull
    public static INotificationData getStaticNotificationDataInterface() {
        // Each check() call runs a full recursive scan of external storage. It returns null when
        // nothing is found, otherwise a ticker built from the count and total size. For example,
        // files of 15 MB and 20 MB give a count of 2 and a size of 36,700,160 bytes.
        return context -> new NotificationData(
                NotificationType.LARGE_FILES,
                context.getResources().getDrawable(R.drawable.large_file_tool_icon),
                context.getString(R.string.largeFilesNotificationTitle),
                "",
                context.getString(R.string.largeFilesNotificationButton)) {
            @Override
            @Nullable
            public String check() {
                int count = 0;
                long size = 0;

                for (File file : searchLargeFilesInDirectory(Environment.getExternalStorageDirectory())) {
                    count++;
                    size += file.length();
                }

                // Every file the search returns is over the threshold, so a zero total means no
                // large files were found.
                if (size == 0) {
                    return null;
                }

                return context.getString(R.string.largeFilesNotificationTicker, count, Utils.convertHumanReadableBytes(size));
            }
        };
    }

    @Override
    protected INotificationData getNotificationDataInterface() {
        return getStaticNotificationDataInterface();
    }

    @NotNull
    @Override
    protected ADMobID adMobUnitID() {
        return ADMobID.LARGE_FILES;
    }

    @Override
    protected void scan()
    {
        // onExecute adds one element per found file. The file length is read again at this point,
        // so a file that is empty by now is skipped.
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                for (File file : searchLargeFilesInDirectory(Environment.getExternalStorageDirectory())) {
                    if (file.length() > 0) {
                        elementsAdapter.addItem(new OptimizableElement(
                                Utils.getFileIcon(getContext(), file),
                                file.getName(),
                                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(file.lastModified()),
                                file.getAbsolutePath(),
                                file.length(),
                                false)
                        );
                    }

                    // The interrupt flag is checked after each file, so at most the current file
                    // is still added after an interrupt.
                    if (isInterrupted())
                        break;
                }
            }

            @Override
            protected void onPostExecute() {
                // largest files first
                Collections.sort(elementsAdapter.getElements(), (o1, o2) -> {
                    if (o2.size < o1.size) {
                        return -1;
                    } else if (o2.size == o1.size) {
                        return 0;
                    }

                    return 1;
                });
                elementsAdapter.notifyDataSetChanged();
            }
        };

        startScanning();
    }

    @Override
    protected void clean() {
        // The AtomicLong serves as a mutable holder, because the anonymous executor can only
        // capture an effectively final local. onExecute writes to it, and onPostExecute reads the
        // total.
        AtomicLong cleanedFilesSize = new AtomicLong(0);

        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                Collection<OptimizableElement> elements = elementsAdapter.getSelectedElements();
                for (OptimizableElement element : elements) {
                    if (isInterrupted())
                        break;

                    File file = new File(element.packageName);
                    // Only successful deletions add to the total, but the element is removed from
                    // the list either way. A file that fails to delete therefore disappears from
                    // the list without being counted.
                    if (file.delete()) {
                        cleanedFilesSize.set(cleanedFilesSize.get() + element.size);
                    }

                    elementsAdapter.removeItem(element);
                }
            }

            @Override
            public void onPostExecute() {
                HumanReadableSize humanReadableSize =
                        Utils.convertHumanReadableBytes(cleanedFilesSize.get());

                // For example, deleting 15 MB and 20 MB files passes 36,700,160 bytes to
                // convertHumanReadableBytes, which splits the value into the number and unit shown
                // in the modal.
                showCompletionModal(new CompletionModalData(
                        getString(R.string.largeFilesCompleteTitle),
                        humanReadableSize.size,
                        humanReadableSize.measure
                ));
            }

            @Override
            public void onExecutionFinished() {
                setWorkingLayout();
            }
        };

        startCleaning();
    }

    @Nullable
    @Override
    public String getBoostTitle(Context context)
	{
        // This tool supplies no boost title.
        return null;
    }

    /**
     * A non-directory argument returns itself if it is over the threshold. A directory that
     * listFiles cannot read (null result) contributes nothing. Subdirectories are searched
     * depth-first, and their results are appended in listing order.
     */
    private static List<File> searchLargeFilesInDirectory(File dir)
	{
        if (!dir.isDirectory()) {
            return dir.length() > MINIMUM_LARGE_FILE_SIZE ? Collections.singletonList(dir) : Collections.emptyList();
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return Collections.emptyList();
        }

        List<File> largeFiles = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                largeFiles.addAll(searchLargeFilesInDirectory(file));
            } else if (file.length() > MINIMUM_LARGE_FILE_SIZE) {
                largeFiles.add(file);
            }
        }

        return largeFiles;
    }
}
