/*
 * Holds the icon and title views of the mini item layout, optionally giving the row a background
 * resource when the holder is created.
 */
package space.cleaner.junk.cleaner.optimizableElements;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import space.cleaner.junk.cleaner.R;

class OptimizableLinearMiniElementViewHolder extends RecyclerView.ViewHolder {
    final ImageView iconView;
    final TextView title;

    OptimizableLinearMiniElementViewHolder(@NonNull View itemView) {
        this(itemView, 0);
    }

    OptimizableLinearMiniElementViewHolder(@NonNull View itemView, int backgroundResId) {
        super(itemView);
        // A resource id of 0 means no background, since 0 is never a valid Android resource id.
        if (backgroundResId != 0) {
            itemView.setBackgroundResource(backgroundResId);
        }
        this.iconView = itemView.findViewById(R.id.elementIcon);
        this.title = itemView.findViewById(R.id.elementTitle);
    }
}
