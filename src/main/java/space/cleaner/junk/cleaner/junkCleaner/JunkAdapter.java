/*
 * Feeds the list of junk groups to a RecyclerView, one row per group. Binding a row rewires that
 * group's label and visibility listeners to the row's views. It also fills in icon, title, size
 * and checkbox, and attaches the group's own element adapter to a nested list. The expander button
 * toggles between the nested list and a placeholder. clear() destroys every group it holds before
 * emptying the list.
 */
package space.cleaner.junk.cleaner.junkCleaner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.utils.Utils;

class JunkAdapter extends RecyclerView.Adapter<JunkAdapterViewHolder> {
    private final Context context;
    private final List<Junk> junksList = new ArrayList<>();

    JunkAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends to the current items rather than replacing them, so a caller wanting a fresh list
     * calls clear() first.
     */
    void setItems(@NonNull Collection<Junk> items) {
        junksList.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public JunkAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new JunkAdapterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.junk_view,
                parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull JunkAdapterViewHolder holder, int position) {
        // The holder's current adapter position is read instead of the position argument.
        Junk junkItem = junksList.get(holder.getAdapterPosition());

        // Replaces any label listener the group had, so size changes go only to the row bound
        // last.
        junkItem.setLabelSizeListener((oldSize, newSize) -> holder.sizeLabelView.setText(Utils
                .convertHumanReadableBytes(newSize).toString()));
        junkItem.setOnVisibilityChanged(isVisible -> holder.junkView.setVisibility(isVisible ? View.VISIBLE : View.GONE));

        holder.iconView.setImageResource(junkItem.getIcon());
        holder.titleView.setText(junkItem.getTitle());
        holder.expanderView.setVisibility(junkItem.isExpandable() ? View.VISIBLE : View.GONE);
        holder.expanderView.setImageResource(junkItem.isExpanded() ? R.drawable.collapse_icon : R.drawable.expand_icon);
        // The state is read before it is flipped: a collapsed group shows the list and the
        // collapse icon, then becomes expanded; an expanded one shows the placeholder instead.
        holder.expanderView.setOnClickListener(view -> {
            holder.elementsListPlaceholder.setVisibility(junkItem.isExpanded() ? View.VISIBLE : View.GONE);
            holder.elementsListView.setVisibility(junkItem.isExpanded() ? View.GONE : View.VISIBLE);
            holder.expanderView.setImageResource(junkItem.isExpanded() ? R.drawable.expand_icon : R.drawable.collapse_icon);
            junkItem.setExpanded(!junkItem.isExpanded());
        });
        holder.sizeLabelView.setText(Utils.convertHumanReadableBytes(junkItem.getSize()).toString());
        // The previous group's listener is removed first, so binding a recycled row does not hand
        // this group's state to the group bound before.
        holder.checkBoxView.setOnCheckedChangeListener(null);
        holder.checkBoxView.setChecked(junkItem.isChecked());
        holder.checkBoxView.setOnCheckedChangeListener((buttonView, isChecked) -> junkItem.setChecked(isChecked));

        // A fresh layout manager is made on each bind, because a recycled row may already hold
        // another group's list.
        holder.elementsListView.setLayoutManager(new LinearLayoutManager(context));
        holder.elementsListView.setAdapter(junkItem.getElementsAdapter());
    }

    @Override
    public int getItemCount() {
        return junksList.size();
    }

    /**
     * Each group is destroyed, which drops its listeners and elements, before the list is emptied.
     */
    void clear() {
        for (Junk junk : junksList) {
            junk.destroy();
        }
        junksList.clear();
        notifyDataSetChanged();
    }
}
