/*
 * Holds the icon, title, description, size label and checkbox views of the full-row item layout.
 * They are looked up once, so the linear adapter can fill and show or hide them on each bind.
 */
package space.cleaner.junk.cleaner.optimizableElements;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import space.cleaner.junk.cleaner.R;

class OptimizableLinearElementViewHolder extends RecyclerView.ViewHolder {
    final ImageView iconView;
    final TextView title;
    final TextView description;
    final TextView sizeLabel;
    final CheckBox checker;

    OptimizableLinearElementViewHolder(@NonNull View view) {
        super(view);
        this.iconView = view.findViewById(R.id.elementIcon);
        this.title = view.findViewById(R.id.elementTitle);
        this.description = view.findViewById(R.id.elementDescription);
        this.sizeLabel = view.findViewById(R.id.elementSizeLabel);
        this.checker = view.findViewById(R.id.elementCheckbox);
    }
}
