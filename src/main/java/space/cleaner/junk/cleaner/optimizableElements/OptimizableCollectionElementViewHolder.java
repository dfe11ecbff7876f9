/*
 * Holds the icon, title and checkbox views of the compact item layout. They are looked up once per
 * holder, so binding does not repeat findViewById.
 */
package space.cleaner.junk.cleaner.optimizableElements;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import space.cleaner.junk.cleaner.R;

public class OptimizableCollectionElementViewHolder extends RecyclerView.ViewHolder {
    final ImageView iconView;
    final TextView title;
    final CheckBox checker;

    /**
     * Package-private constructor, so only adapters in this package create these holders.
     */
    OptimizableCollectionElementViewHolder(@NonNull View itemView) {
        super(itemView);
        this.iconView = itemView.findViewById(R.id.elementIcon);
        this.title = itemView.findViewById(R.id.elementTitle);
        this.checker = itemView.findViewById(R.id.elementCheckbox);
    }
}
