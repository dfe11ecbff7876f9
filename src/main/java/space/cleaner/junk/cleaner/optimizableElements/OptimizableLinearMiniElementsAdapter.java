/*
 * Minimal adapter that shows only each element's icon and title, with no checkbox, description or
 * click handling. The list, the counters and the add/remove/clear notifications all come from
 * OptimizableElementAdapter. The flags are accepted but not read by this class.
 */
package space.cleaner.junk.cleaner.optimizableElements;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Collections;

import space.cleaner.junk.cleaner.R;

public class OptimizableLinearMiniElementsAdapter extends OptimizableElementAdapter<OptimizableLinearMiniElementViewHolder> {

    public OptimizableLinearMiniElementsAdapter(IOptimizableElement elementsParent) {
        this(elementsParent, Collections.emptySet());
    }

    public OptimizableLinearMiniElementsAdapter(IOptimizableElement elementsParent, int flag) {
        this(elementsParent, Collections.singletonList(flag));
    }

    public OptimizableLinearMiniElementsAdapter(IOptimizableElement elementsParent, Collection<Integer> flags) {
        super(elementsParent, flags);
    }

    @NonNull
    @Override
    public OptimizableLinearMiniElementViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Uses the one-argument holder constructor, so no background resource is applied.
        return new OptimizableLinearMiniElementViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.optimizable_linear_mini_element_view, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OptimizableLinearMiniElementViewHolder holder, int pos) {
        // There is no checkbox here, so isChecked and the checked counter change only through the
        // base class methods.
        OptimizableElement element = elements.get(holder.getAdapterPosition());
        holder.iconView.setImageDrawable(element.icon);
        holder.title.setText(element.title);
    }
}
