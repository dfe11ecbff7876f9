/*
 * Caches the views of one junk-group row so binding does not search the layout again.
 */
package space.cleaner.junk.cleaner.junkCleaner;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import space.cleaner.junk.cleaner.R;

class JunkAdapterViewHolder extends RecyclerView.ViewHolder {
    /**
     * Root of the row, toggled to GONE when its group hides itself.
     */
    final View junkView;
    final ImageView iconView;
    final TextView titleView;
    final ImageButton expanderView;
    final TextView sizeLabelView;
    final CheckBox checkBoxView;
    final RecyclerView elementsListView;
    /**
     * Shown in place of the nested element list while the group is collapsed.
     */
    final View elementsListPlaceholder;

    JunkAdapterViewHolder(@NonNull View itemView) {
        super(itemView);
        junkView = itemView;
        iconView = itemView.findViewById(R.id.junkIcon);
        titleView = itemView.findViewById(R.id.junkTitle);
        expanderView = itemView.findViewById(R.id.junkExpander);
        sizeLabelView = itemView.findViewById(R.id.junkSizeLabel);
        checkBoxView = itemView.findViewById(R.id.junkCheckbox);
        elementsListView = itemView.findViewById(R.id.junkElementsList);
        elementsListPlaceholder = itemView.findViewById(R.id.junkElementsListPlaceholder);
    }
}
