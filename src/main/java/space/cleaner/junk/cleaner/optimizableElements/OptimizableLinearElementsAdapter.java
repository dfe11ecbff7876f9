/*
 * Full-row adapter that shows each element's icon, title, description, human-readable size and
 * checkbox. The description, size and checkbox can each be hidden by flag values in the base
 * class's flags list. A row click is forwarded to the parent. With FLAG_RESIZABLE, a long click
 * toggles the row between its layout height and wrap_content.
 */
package space.cleaner.junk.cleaner.optimizableElements;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.Collections;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.utils.Utils;

public class OptimizableLinearElementsAdapter extends OptimizableElementAdapter<OptimizableLinearElementViewHolder> {
    /**
     * The flags are tested with flags.contains, so they are identifiers, not bit masks. Combine
     * them by passing a collection, for example FLAG_HIDE_SIZE and FLAG_HIDE_CHECKBOX together.
     */
    public static final int FLAG_HIDE_DESCRIPTION = 0;
    public static final int FLAG_HIDE_SIZE = 1;
    public static final int FLAG_HIDE_CHECKBOX = 2;
    public static final int FLAG_RESIZABLE = 3;
    /**
     * The row height declared by the item layout; it serves as the collapsed height for
     * FLAG_RESIZABLE.
     */
    private int defaultItemHeight;

    public OptimizableLinearElementsAdapter(IOptimizableElement elementsParent) {
        this(elementsParent, Collections.emptySet());
    }

    public OptimizableLinearElementsAdapter(IOptimizableElement elementsParent, int flag) {
        this(elementsParent, Collections.singletonList(flag));
    }

    public OptimizableLinearElementsAdapter(IOptimizableElement elementsParent, Collection<Integer> flags) {
        super(elementsParent, flags);
    }

    @NonNull
    @Override
    public OptimizableLinearElementViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        OptimizableLinearElementViewHolder holder = new OptimizableLinearElementViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.optimizable_linear_element_view, viewGroup, false));
        // Reassigned for each new holder; every holder inflates the same layout, so the value
        // stays the same.
        defaultItemHeight = holder.itemView.getLayoutParams().height;
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull OptimizableLinearElementViewHolder holder, int pos) {
        OptimizableElement element = elements.get(holder.getAdapterPosition());
        holder.iconView.setImageDrawable(element.icon);
        holder.title.setText(element.title);
        holder.description.setText(element.description);
        // Visibility is set on every bind, so a recycled row never keeps a visibility from another
        // state.
        holder.description.setVisibility(flags.contains(FLAG_HIDE_DESCRIPTION) ? View.GONE : View.VISIBLE);
        holder.sizeLabel.setText(Utils.convertHumanReadableBytes(element.size).toString());
        holder.sizeLabel.setVisibility(flags.contains(FLAG_HIDE_SIZE) ? View.GONE : View.VISIBLE);
        holder.checker.setOnCheckedChangeListener(null);
        holder.checker.setChecked(element.isChecked);
        // A hidden checkbox still gets the element's state and a listener; it is only not shown.
        holder.checker.setVisibility(flags.contains(FLAG_HIDE_CHECKBOX) ? View.GONE : View.VISIBLE);
        holder.checker.setOnCheckedChangeListener((buttonView, isChecked) -> {
            element.isChecked = isChecked;
            if (isChecked) {
                checkedElementsCount.incrementAndGet();
            } else {
                checkedElementsCount.decrementAndGet();
            }
            parent.onElementCheckedStateChanged(element, isChecked);
        });
        // Set again on each bind, so a recycled row reports its current element.
        holder.itemView.setOnClickListener(v -> parent.onElementClicked(element));
        if (flags.contains(OptimizableLinearElementsAdapter.FLAG_RESIZABLE)) {
            // Long click toggles between the default height and wrap_content
            holder.itemView.setOnLongClickListener(v -> {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                // Example: with a layout height of 120 px and a current height of 120, the row
                // becomes WRAP_CONTENT. On the next long click the height no longer equals 120, so
                // it returns to 120. params and layoutParams are the same object, because v is
                // holder.itemView.
                layoutParams.height = params.height == defaultItemHeight ? ViewGroup.LayoutParams.WRAP_CONTENT : defaultItemHeight;
                v.requestLayout();
                return true;
            });
        }
    }
}
