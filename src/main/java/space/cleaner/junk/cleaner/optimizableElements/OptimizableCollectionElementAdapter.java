/*
 * Compact adapter that shows each element as an icon, a title and a checkbox. It inherits the
 * element list, the checked counter and the parent callback from OptimizableElementAdapter.
 * Toggling the checkbox keeps the element's isChecked, the shared counter and the parent in step.
 * The flags are stored by the base class but not read here.
 */
package space.cleaner.junk.cleaner.optimizableElements;

import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Collections;

import space.cleaner.junk.cleaner.R;

public class OptimizableCollectionElementAdapter extends OptimizableElementAdapter<OptimizableCollectionElementViewHolder> {

    public OptimizableCollectionElementAdapter(IOptimizableElement elementsParent) {
        // An empty set means no flags are active.
        this(elementsParent, Collections.emptySet());
    }

    public OptimizableCollectionElementAdapter(IOptimizableElement elementsParent, int flag) {
        this(elementsParent, Collections.singletonList(flag));
    }

    public OptimizableCollectionElementAdapter(IOptimizableElement elementsParent, Collection<Integer> flags) {
        super(elementsParent, flags);
    }

    @NonNull
    @Override
    public OptimizableCollectionElementViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        return new OptimizableCollectionElementViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.optimizable_collection_element_view, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OptimizableCollectionElementViewHolder holder, int pos) {
        // The element is read at the holder's current adapter position, not the pos argument.
        OptimizableElement element = elements.get(holder.getAdapterPosition());
        holder.iconView.setImageDrawable(element.icon);
        holder.title.setText(element.title);
        // Detach the old listener before setChecked, so restoring a recycled checkbox's state does
        // not fire the previous element's listener and shift checkedElementsCount.
        holder.checker.setOnCheckedChangeListener(null);
        holder.checker.setChecked(element.isChecked);
        // A user toggle updates the element, then the counter shared with the base class, then
        // informs the parent.
        holder.checker.setOnCheckedChangeListener((buttonView, isChecked) -> {
            element.isChecked = isChecked;
            if (isChecked) {
                checkedElementsCount.incrementAndGet();
            } else {
                checkedElementsCount.decrementAndGet();
            }
            parent.onElementCheckedStateChanged(element, isChecked);
        });
    }
}
