/*
 * Shows duplicate groups as rows, each holding a horizontal list of that group's elements through
 * its own DuplicatesElementsAdapter. Groups arrive from the scanning thread via addElement, bulk
 * selection goes through changeSelectionForItems, and the fragment reads the checked elements back
 * for deletion. Each bound row is remembered in its group, so a selection change can refresh that
 * row's inner list without rebinding the outer one.
 */
package space.cleaner.junk.cleaner.duplicatedPhotos;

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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import space.cleaner.junk.cleaner.R;

@SuppressWarnings("WeakerAccess")
class DuplicatesAdapter extends RecyclerView.Adapter<DuplicatesAdapter.DuplicatesViewHolder>
{
    /**
     * This list is changed on the UI thread only, where it is read for binding; the scanning thread
     * hands its groups over there.
     */
    private final List<DuplicatesElementsGroup> elementsGroup = new ArrayList<>();
    private final Activity context;

    /**
     * Payload sent with inner item updates so the inner bind can tell a check change from a full
     * rebind.
     */
    static final String SELECTION_CHANGED_PAYLOAD = "selectionChanged";

    DuplicatesAdapter(Activity context)
    {
        this.context = context;
    }

    void addElement(final DuplicatesElementsGroup e)
    {
        // The group is added and its insert reported together on the UI thread, so the count the
        // list sees always matches the inserts it was told of.
        context.runOnUiThread(() -> {
            elementsGroup.add(e);
            // Groups compare by identity, so indexOf gives the position just appended, the last
            // one.
            notifyItemInserted(elementsGroup.indexOf(e));
        });
    }

    /**
     * Walks groups and elements in list order, so the result lists the checked elements group by
     * group.
     */
    List<DuplicatesElement> getSelectedElements()
    {
        final List<DuplicatesElement> selectedElements = new ArrayList<>();
        for (final DuplicatesElementsGroup group : elementsGroup)
        {
            for (final DuplicatesElement element : group.duplicates)
            {
                if (element.isChecked())
                {
                    selectedElements.add(element);
                }
            }
        }

        return selectedElements;
    }

    void changeSelectionForItems(final boolean isChecked)
    {
        // Checked states change immediately. Only the inner-list refresh is posted to the UI
        // thread, and it does nothing for groups without a bound row.
        for (int i = 0; i < elementsGroup.size(); i++)
        {
            final DuplicatesElementsGroup group = elementsGroup.get(i);
            for (final DuplicatesElement element : group.duplicates)
            {
                element.changeCheckingState(isChecked);
            }

            context.runOnUiThread(() -> notifyItemsUpdated(group, SELECTION_CHANGED_PAYLOAD));
        }
    }

    void clear()
    {
        // The list is cleared at once, and the refresh of the whole view is posted to the UI
        // thread.
        elementsGroup.clear();

        context.runOnUiThread(this::notifyDataSetChanged);
    }

    @NonNull
    @Override
    public DuplicatesViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int viewType)
    {
        final View rowView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.duplicated_photos_group_view, viewGroup, false);
        return new DuplicatesViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(final @NonNull DuplicatesViewHolder elementsViewHolder, final int position)
    {
        // Reads the holder's adapter position rather than the given one. The holder is stored in
        // the group so later selection changes can reach its inner list.
        final DuplicatesElementsGroup group = elementsGroup.get(elementsViewHolder.getAdapterPosition());
        group.elementsViewHolder = elementsViewHolder;

        final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy", Locale.US);
        elementsViewHolder.date.setText(sdf.format(group.date));

        // Each bind builds a fresh inner adapter, so a reused row always shows the current group's
        // elements and their current checked state.
        final DuplicatesElementsAdapter elementsAdapter = new DuplicatesElementsAdapter(context);
        elementsViewHolder.elements.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        elementsViewHolder.elements.setItemAnimator(null);
        elementsViewHolder.elements.setAdapter(elementsAdapter);
        elementsViewHolder.elements.setHasFixedSize(true);
        elementsViewHolder.elements.setItemViewCacheSize(50);
        elementsViewHolder.elements.setDrawingCacheEnabled(true);
        elementsViewHolder.elements.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        elementsAdapter.setElements(group.duplicates);
    }

    @Override
    public void onViewRecycled(@NonNull DuplicatesViewHolder holder)
    {
        final int position = holder.getAdapterPosition();
        // A holder being recycled may have no position (-1), hence the range check. Clearing the
        // reference stops selection refreshes from touching a row that will later show another
        // group.
        if (position >= 0 && position < elementsGroup.size())
        {
            elementsGroup.get(position).elementsViewHolder = null;
        }

        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount()
    {
        return elementsGroup.size();
    }

    private void notifyItemsUpdated(DuplicatesElementsGroup group, Object payload)
    {
        // Groups without a bound row are skipped; they pick up the current state when bound, since
        // binding rebuilds the inner adapter.
        if (group.elementsViewHolder == null)
        {
            return;
        }

        DuplicatesElementsAdapter adapter = (DuplicatesElementsAdapter)
                group.elementsViewHolder.elements.getAdapter();

        List<DuplicatesElement> elements = adapter.getElements();

        for (int i = 0; i < elements.size(); i++)
        {
            group.elementsViewHolder.elements.getAdapter().notifyItemChanged(i, payload);
        }
    }

    static class DuplicatesElementsGroup
    {
        /**
         * Set while the group's row is bound and cleared when that row is recycled.
         */
        DuplicatesViewHolder elementsViewHolder;
        Date date;
        List<DuplicatesElement> duplicates;

        DuplicatesElementsGroup(final Date date, final List<DuplicatesElement> duplicates)
        {
            this.date = date;
            this.duplicates = duplicates;
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    class DuplicatesViewHolder extends RecyclerView.ViewHolder
    {
        TextView date;
        RecyclerView elements;

        DuplicatesViewHolder(@NonNull View itemView)
        {
            super(itemView);
            date = itemView.findViewById(R.id.elementsDate);
            elements = itemView.findViewById(R.id.elementsView);
        }
    }
}
