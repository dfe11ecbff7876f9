/*
 * Screen for the WhatsApp cleaner. Building its view creates the seven groups in display order,
 * binds them to a GroupAdapter list and starts a scan. Scanning and cleaning each run through a
 * FragmentExecutor that walks the groups in that same order and can stop between groups when
 * interrupted. The clean button cleans only after the user confirms a dialog; cleaning totals the
 * groups' sizes, deletes their files and ends with a completion modal.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.fragmentWrapper.CompletionModalData;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.utils.HumanReadableSize;
import space.cleaner.junk.cleaner.utils.Utils;

public class WhatsappCleanerFragment extends FragmentWrapper<GroupAdapter> {

    /**
     * Passed to every group; it swaps the group list and the loading view. Both callbacks post
     * their view work through runOnUiThread, matching how deleteFiles posts its list changes.
     */
    private final IGroupElementListener groupElementListener = new IGroupElementListener() {
        @Override
        public void onCleaningStart() {
            runOnUiThread(() -> {
                elementsView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            });
        }

        @Override
        public void onCleaningComplete() {
            runOnUiThread(() -> {
                loadingView.setVisibility(View.GONE);
                elementsView.setVisibility(View.VISIBLE);
                // Redraws the group rows, since cleaning has changed the groups' element lists.
                elementsAdapter.notifyDataSetChanged();
            });
        }
    };

    private List<Group> groups = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whatsapp_cleaner_fragment_view, container, false);
        view.findViewById(R.id.backButton).setOnClickListener(v -> getFragmentManager().popBackStack());

        // Cleared first so a recreated view does not append a second set of seven groups to the
        // same list.
        groups.clear();
        groups.add(new Groups.ImagesGroup(this, R.drawable.photo_icon,
                getString(R.string.whatsAppCleanerImagesGroup), groupElementListener));
        groups.add(new Groups.ProfilePicturesGroup(this, R.drawable.profile_icon,
                getString(R.string.whatsAppCleanerProfilePicturesGroup), groupElementListener));
        groups.add(new Groups.VideosGroup(this, R.drawable.video_icon,
                getString(R.string.whatsAppCleanerVideosGroup), groupElementListener));
        groups.add(new Groups.AudiosGroup(this, R.drawable.audio_icon,
                getString(R.string.whatsAppCleanerAudioGroup), groupElementListener));
        groups.add(new Groups.VoiceNotesGroup(this, R.drawable.microphone_icon,
                getString(R.string.whatsAppCleanerVoiceNotesGroup), groupElementListener));
        groups.add(new Groups.WallpapersGroup(this, R.drawable.brush_icon,
                getString(R.string.whatsAppCleanerWallpapersGroup), groupElementListener));
        groups.add(new Groups.BackupsGroup(this, R.drawable.backup_icon,
                getString(R.string.whatsAppCleanerBackupsGroup), groupElementListener));

        elementsAdapter = new GroupAdapter(getContext());
        elementsAdapter.setItems(groups);
        elementsList = view.findViewById(R.id.groupsList);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(dividerItemDecoration);
        elementsList.setAdapter(elementsAdapter);

        elementsView = elementsList;
        elementsEmptyView = view.findViewById(R.id.elementsEmptyView);
        loadingView = view.findViewById(R.id.loadingView);
        cleanButton = view.findViewById(R.id.cleanButton);

        // The dialog guards clean(): only the positive button starts it, while the negative button
        // or cancelling leaves files untouched.
        cleanButton.setOnClickListener(v -> {
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.whatsAppCleanerWarningTitle)
                    .setMessage(R.string.whatsAppCleanerWarningMessage)
                    .setCancelable(true)
                    .setPositiveButton(R.string.whatsAppCleanerWarningButtonOK, (dialog1, which) -> clean())
                    .setNegativeButton(R.string.whatsAppCleanerWarningButtonNO, (dialog1, which) -> dialog1.dismiss()).create();
            dialog.show();
        });
        // A scan starts each time the view is created, so coming back to this screen rescans every
        // group.
        scan();
        onLoaded();
        return view;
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
    public void onDestroy() {
        // Each group is destroyed before the fragment's own teardown in super.onDestroy().
        for (Group group : groups) {
            group.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void scan() {
        // Interruption is checked only after a group's scan returns, so a stop lets the current
        // group finish and skips the groups after it.
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                for (Group group : groups) {
                    group.scan();
                    if (isInterrupted())
                        break;
                }
            }
        };
        startScanning();
    }

    @Override
    protected void onRuntimeModeSet(String runtimeMode) {

    }

    @Override
    protected void clean() {
        // An AtomicLong holds the running total because locals captured by the anonymous executor
        // must be effectively final; onPostExecute reads the same holder.
        AtomicLong cleanedFilesSize = new AtomicLong(0);
        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                for (Group group : groups) {
                    // The size is read before clean() deletes the group's files, so the total is
                    // what each group held when cleaning began. Example: groups reporting
                    // 3,000,000 and 2,000,000 give 5,000,000. After an interruption, only groups
                    // reached so far are counted.
                    cleanedFilesSize.set(cleanedFilesSize.get() + group.getSize());
                    group.clean();
                    if (isInterrupted()) break;
                }
            }

            @Override
            public void onPostExecute() {
                // The byte total is split into a value and a unit for the completion modal.
                HumanReadableSize size = Utils.convertHumanReadableBytes(cleanedFilesSize.get());
                showCompletionModal(new CompletionModalData(getString(R.string.whatsAppCleanerCompleteTitle), size.size, size.measure));
            }

            @Override
            public void onExecutionFinished() {
                setWorkingLayout();
            }
        };

        startCleaning();
    }
}
