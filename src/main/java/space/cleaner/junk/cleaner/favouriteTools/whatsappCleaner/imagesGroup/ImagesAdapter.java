/*
 * Outer RecyclerView adapter that shows images grouped by date. Each row holds a date label and a
 * horizontal nested list driven by its own ImagesElementsAdapter. Each ImagesGroup keeps its
 * element list plus the inner adapter and view holder of its current binding. These are set on
 * bind and, for the holder, cleared on recycle, so removals and bulk selection changes can reach
 * the visible inner row. addAll and remove post their notifications to the Activity's UI thread.
 * clear and changeSelectionForItems notify on the calling thread. A group whose last element is
 * removed is dropped as a row.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.imagesGroup;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import space.cleaner.junk.cleaner.R;

class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ImagesViewHolder> {

    static final String SELECTION_CHANGED_PAYLOAD = "selectionChanged";
    private final Activity context;
    private final List<ImagesGroup> elementsGroup = new ArrayList<>();

    ImagesAdapter(Activity context) {
        this.context = context;
    }

    /**
     * The groups are appended at once. Only the notification is posted to the UI thread, so
     * callers may be on a worker thread.
     */
    void addAll(Collection<ImagesGroup> elements) {
        elementsGroup.addAll(elements);
        this.context.runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * Walks the groups and their elements in order and collects the checked ones. The result is an
     * empty list when nothing is checked.
     */
    List<ImagesElement> getSelectedElements() {
        List<ImagesElement> checkedElements = new ArrayList<>();
        for (ImagesGroup imagesGroup : elementsGroup) {
            for (ImagesElement element : imagesGroup.elements) {
                if (element.isChecked()) {
                    checkedElements.add(element);
                }
            }
        }
        return checkedElements;
    }

    /**
     * indexOf uses equals, which ImagesElement does not override, so the match is by identity.
     * Only the first group holding the element is changed, because of the break below.
     */
    void remove(ImagesElement element) {
        for (int i = 0; i < elementsGroup.size(); i++) {
            int index = elementsGroup.get(i).elements.indexOf(element);
            if (index != -1) {
                // Unchecks the element first, so its listener sees it leave the selection before
                // it leaves the list.
                element.changeCheckingState(false);
                ImagesGroup imagesGroup = elementsGroup.get(i);

                if (imagesGroup != null) {
                    imagesGroup.elements.remove(index);
                    // The inner adapter is null for a group that has never been bound.
                    if (imagesGroup.adapter != null) {
                        // The inner adapter was built from a copy of the group's list, so the
                        // element leaves that copy too before the removal is reported.
                        imagesGroup.adapter.getElements().remove(index);
                        imagesGroup.adapter.notifyItemRemoved(index);
                    }
                }

                // The index is copied into a local the posted lambdas can capture.
                int position = i;
                // A group left empty is removed as a row. Otherwise its row is refreshed.
                if (elementsGroup.get(i).elements.size() == 0) {
                    elementsGroup.remove(i);
                    this.context.runOnUiThread(() -> notifyItemRemoved(position));
                } else {
                    this.context.runOnUiThread(() -> notifyItemChanged(position));
                }
                break;
            }
        }
    }

    /**
     * Passing true only re-checks elements whose last user choice was checked. Passing false
     * unchecks all of them. Only groups with a bound view holder get a visual refresh.
     */
    void changeSelectionForItems(boolean state) {
        for (int i = 0; i < elementsGroup.size(); i++) {
            ImagesGroup imagesGroup = elementsGroup.get(i);
            for (ImagesElement element : imagesGroup.elements) {
                element.changeCheckingState(state);
            }
            notifyItemsUpdated(imagesGroup, SELECTION_CHANGED_PAYLOAD);
        }
    }

    void clear() {
        elementsGroup.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ImagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.whatsapp_images_group_view, parent, false);
        return new ImagesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ImagesViewHolder imagesViewHolder, int position) {
        // Reads the holder's adapter position rather than the position argument.
        ImagesGroup imagesGroup = elementsGroup.get(imagesViewHolder.getAdapterPosition());

        // Each bind creates a fresh inner adapter and stores it in the group, so remove and
        // notifyItemsUpdated reach the adapter shown now.
        imagesGroup.adapter = new ImagesElementsAdapter(context);
        imagesGroup.elementsViewHolder = imagesViewHolder;

        // Dates show as day/month/two-digit year, formatted with US locale rules.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
        imagesViewHolder.date.setText(simpleDateFormat.format(imagesGroup.date));
        imagesViewHolder.elements.setLayoutManager(new LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false));
        // With no item animator, changes and removals in the inner row take effect without
        // animation.
        imagesViewHolder.elements.setItemAnimator(null);
        imagesViewHolder.elements.setAdapter(imagesGroup.adapter);
        imagesViewHolder.elements.setHasFixedSize(true);
        // Keeps up to 50 off-screen image views cached before they are recycled.
        imagesViewHolder.elements.setItemViewCacheSize(50);
        imagesViewHolder.elements.setDrawingCacheEnabled(true);
        imagesViewHolder.elements.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The inner adapter gets a copy of the group's list, which is why remove edits both lists.
        imagesGroup.adapter.setElements(imagesGroup.elements);
    }

    @Override
    public void onViewRecycled(@NonNull ImagesViewHolder holder) {
        // The adapter position can be -1 once the row is gone, hence the range check. Clearing the
        // holder makes later selection refreshes skip this off-screen group.
        int position = holder.getAdapterPosition();
        if (position >= 0 && position < elementsGroup.size()) {
            elementsGroup.get(position).elementsViewHolder = null;
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return elementsGroup.size();
    }

    /**
     * Sends the payload change for every item in the group's inner list. It does nothing when the
     * group is not on screen.
     */
    private void notifyItemsUpdated(ImagesGroup imagesGroup, Object payload) {
        if (imagesGroup.elementsViewHolder == null) {
            return;
        }

        List<ImagesElement> elements = ((ImagesElementsAdapter) imagesGroup.elementsViewHolder.elements.getAdapter()).getElements();
        for (int i = 0; i < elements.size(); i++) {
            imagesGroup.elementsViewHolder.elements.getAdapter().notifyItemChanged(i, payload);
        }
    }

    /**
     * One date's worth of images, plus links to its current inner adapter and row holder.
     */
    static class ImagesGroup {
        ImagesElementsAdapter adapter;
        ImagesViewHolder elementsViewHolder;
        Date date;
        List<ImagesElement> elements;

        ImagesGroup(Date date, List<ImagesElement> elements) {
            this.date = date;
            this.elements = elements;
        }
    }

    class ImagesViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        RecyclerView elements;

        ImagesViewHolder(@NonNull View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.elementsDate);
            elements = itemView.findViewById(R.id.elementsView);
        }
    }
}
