/*
 * Base type for one category of cleanable junk, such as memory, cache or old packages. Each group
 * keeps its elements in a list and in a linear adapter, and a running byte total that changes as
 * elements are added or removed. Subclasses fill the group in scan() and remove it in clean().
 * Changes reach the screen and the owning fragment through up to five optional listeners: total
 * size, label size, checked-elements size, cleaned size and visibility. destroy() puts the group
 * back to an empty, unchecked-by-nobody default and drops every listener.
 */
package space.cleaner.junk.cleaner.junkCleaner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import space.cleaner.junk.cleaner.optimizableElements.IOptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableLinearElementsAdapter;

abstract class Junk implements IOptimizableElement {
    /**
     * Each listener is null until set, and every notify path checks for null, so a group works
     * with none attached.
     */
    private IJunkSizeListener totalSizeChangedListener = null;
    private IJunkSizeListener checkedElementsSizeChangedListener = null;
    private IJunkSizeListener cleanedSizeChangedListener = null;
    private IJunkSizeListener labelSizeListener = null;
    private IJunkVisibilityListener visibilityListener = null;


    private final boolean isExpandable;
    /**
     * The adapter is handed this group, which implements the element callbacks below.
     */
    private final OptimizableLinearElementsAdapter elementsAdapter = new OptimizableLinearElementsAdapter(this);
    private final List<OptimizableElement> elements = new ArrayList<>();


    private final int icon;
    private final String title;
    private final boolean isHidden = false;
    private AtomicBoolean isChecked = new AtomicBoolean(true);
    private AtomicBoolean isExpanded = new AtomicBoolean(false);
    /**
     * Sum of the sizes of the elements added, minus those removed, in bytes.
     */
    private AtomicLong size = new AtomicLong(0);

    Junk(int icon, String title) {
        this.icon = icon;
        this.title = title;
        isExpandable = true;
    }

    Junk(int icon, String title, boolean isExpandable) {
        this.icon = icon;
        this.title = title;
        this.isExpandable = isExpandable;
    }

    public abstract void scan();

    public abstract void clean();

    /**
     * Adds the element's size to the total and reports old and new values, e.g. 100 plus a 40-byte
     * element reports (100, 140).
     */
    @Override
    public void onElementAdded(OptimizableElement element) {
        long oldSize = size.get();
        size.set(oldSize + element.size);
        onSizeChanged(oldSize, size.get());
    }

    @Override
    public void onElementRemoved(OptimizableElement element) {
        long oldSize = size.get();
        size.set(oldSize - element.size);
        onSizeChanged(oldSize, size.get());
    }

    @Override
    public void onElementClicked(OptimizableElement element) {

    }

    /**
     * Reports a checked element as (0, size) and an unchecked one as (size, 0), so a receiver that
     * adds newSize minus oldSize gains or loses exactly that element's size.
     */
    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean isChecked) {
        if (checkedElementsSizeChangedListener != null) {
            long elementSize = element.size;
            checkedElementsSizeChangedListener.onSizeEvent(isChecked ? 0 : elementSize, isChecked ? elementSize : 0);
        }
    }

    /**
     * The list and the adapter are both changed under the list's lock, so concurrent adds reach
     * both in the same order.
     */
    void addElement(OptimizableElement element) {
        synchronized (elements) {
            if (!elements.add(element)) {
                return;
            }
            elementsAdapter.addItem(element);
        }
    }

    void hide() {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged(false);
        }
    }

    void show() {

    }

    /**
     * Returns the group to its starting state: size zero, checked, collapsed, no elements and no
     * listeners; the adapter must bind it again before it shows anything.
     */
    void destroy() {
        synchronized (elements) {
            labelSizeListener = null;
            totalSizeChangedListener = null;
            checkedElementsSizeChangedListener = null;
            cleanedSizeChangedListener = null;
            visibilityListener = null;
            size.set(0);
            isChecked.set(true);
            isExpanded.set(false);
            elements.clear();
            elementsAdapter.clear();
        }
    }

    /**
     * Sent as (0, cleanedSize) so a receiver adding the new value accumulates the bytes freed.
     */
    void onElementCleaned(OptimizableElement element, long cleanedSize) {
        if (cleanedSizeChangedListener != null) {
            cleanedSizeChangedListener.onSizeEvent(0, cleanedSize);
        }
    }

    /**
     * The total listener is told before the label listener; either may be missing.
     */
    private void onSizeChanged(long oldSize, long newSize) {
        if (totalSizeChangedListener != null) {
            totalSizeChangedListener.onSizeEvent(oldSize, newSize);
        }
        if (labelSizeListener != null) {
            labelSizeListener.onSizeEvent(oldSize, newSize);
        }
    }

    void setLabelSizeListener(IJunkSizeListener listener) {
        labelSizeListener = listener;
    }

    void setOnTotalSizeChanged(IJunkSizeListener listener) {
        totalSizeChangedListener = listener;
    }

    void setOnCheckedElementsSizeChanged(IJunkSizeListener listener) {
        checkedElementsSizeChangedListener = listener;
    }

    void setOnCleanedSizeChanged(IJunkSizeListener listener) {
        cleanedSizeChangedListener = listener;
    }

    void setOnVisibilityChanged(IJunkVisibilityListener listener) {
        visibilityListener = listener;
    }

    void setExpanded(boolean isExpanded) {
        this.isExpanded.set(isExpanded);
    }

    /**
     * Stores the flag, then passes it to the adapter so every element's selection follows the
     * group checkbox.
     */
    void setChecked(boolean isChecked) {
        this.isChecked.set(isChecked);
        elementsAdapter.changeElementsSelection(isChecked);
    }

    int getIcon() {
        return icon;
    }

    String getTitle() {
        return title;
    }

    OptimizableLinearElementsAdapter getElementsAdapter() {
        return elementsAdapter;
    }

    boolean isExpandable() {
        return isExpandable;
    }

    boolean isChecked() {
        return isChecked.get();
    }

    boolean isExpanded() {
        return isExpanded.get();
    }

    long getSize() {
        return size.get();
    }
}
