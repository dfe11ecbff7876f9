/*
 * Base RecyclerView adapter that owns the element list and two running totals, the checked count
 * and the summed size. Subclasses read these totals while binding and update the checked count.
 * addItem, removeItem and clear change the data on the calling thread. They then post the notify
 * call and the parent callbacks to the UI thread through parent.getActivity(), and block on a
 * semaphore until that work has run. When called on the UI thread, runOnUiThread runs the action
 * at once, so the wait returns immediately. changeElementsSelection calls notifyDataSetChanged
 * directly, without posting.
 */
package space.cleaner.junk.cleaner.optimizableElements;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;

public abstract class OptimizableElementAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    final IOptimizableElement parent;
    /**
     * The constructor copies the caller's flags into this list.
     */
    final List<Integer> flags = new ArrayList<>();
    /**
     * CopyOnWriteArrayList lets the UI thread read and iterate while a worker thread adds or
     * removes, without ConcurrentModificationException.
     */
    volatile List<OptimizableElement> elements = new CopyOnWriteArrayList<>();
    /**
     * Must match the number of elements with isChecked set. Every path that flips isChecked
     * adjusts it, and clear resets it.
     */
    volatile AtomicInteger checkedElementsCount = new AtomicInteger(0);
    volatile AtomicLong elementsSize = new AtomicLong(0);

    OptimizableElementAdapter(IOptimizableElement elementsParent) {
        this(elementsParent, Collections.emptySet());
    }

    OptimizableElementAdapter(IOptimizableElement elementsParent, int flag) {
        this(elementsParent, Collections.singletonList(flag));
    }

    OptimizableElementAdapter(IOptimizableElement elementsParent, Collection<Integer> flags) {
        this.parent = elementsParent;
        this.flags.addAll(flags);
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    /**
     * Elements are added one by one, so each costs one UI-thread round trip and one wait.
     */
    public void addAll(List<OptimizableElement> elements) {
        for (OptimizableElement element : elements) {
            addItem(element);
        }
    }

    public void addItem(final OptimizableElement element) {
        elements.add(element);
        if (element.isChecked) {
            checkedElementsCount.incrementAndGet();
        }
        // The running size total; removeItem subtracts the same element.size, and clear zeroes it.
        elementsSize.addAndGet(element.size);
        Activity activity = parent.getActivity();
        // With no activity the data is still changed but the view is not notified, as in clear().
        if (activity == null) {
            return;
        }
        // Wait until the UI thread has applied the change
        Semaphore semaphore = new Semaphore(0);
        activity.runOnUiThread(() -> {
            // The position is looked up when the UI code runs. OptimizableElement does not
            // override equals, so indexOf matches by identity, and the same instance added twice
            // reports its first position.
            notifyItemInserted(elements.indexOf(element));
            parent.onElementAdded(element);
            if (element.isChecked) {
                // The parent hears about elements that arrive already checked, so its selection
                // state includes them.
                parent.onElementCheckedStateChanged(element, element.isChecked);
            }
            semaphore.release();
        });
        try {
            // On interruption the wait is abandoned and the thread stays interrupted, so later adds
            // don't wait and the job stops at its next check; the UI update may still be pending.
            semaphore.acquire();
        } catch (InterruptedException e) {
            Logger.get().writeLog(this, LogLevel.ERROR, e);
            Thread.currentThread().interrupt();
        }
    }

    @Nullable
    public OptimizableElement getElementAt(int pos) {
        // Returns null for any position at or beyond the current size.
        if (elements.size() > pos) {
            return elements.get(pos);
        }
        return null;
    }

    @NotNull
    public List<OptimizableElement> getElements() {
        // Returns the live list, not a copy; changes made through it bypass the counters and view
        // notifications.
        return elements;
    }

    @NotNull
    public List<OptimizableElement> getSelectedElements() {
        // A snapshot of the checked elements in list order; later changes do not affect it.
        List<OptimizableElement> selectedElements = new ArrayList<>();
        for (OptimizableElement element : elements) {
            if (element.isChecked) {
                selectedElements.add(element);
            }
        }
        return selectedElements;
    }

    public void changeElementsSelection(boolean isChecked) {
        for (int i = 0; i < elements.size(); i++) {
            OptimizableElement element = elements.get(i);
            // Only elements whose state actually changes touch the counter and the callback. For
            // example, with three elements and one checked, selecting all raises the count by 2 to
            // 3 and fires two callbacks.
            if (element.isChecked != isChecked) {
                element.isChecked = isChecked;
                if (isChecked) {
                    checkedElementsCount.incrementAndGet();
                } else {
                    checkedElementsCount.decrementAndGet();
                }
                parent.onElementCheckedStateChanged(element, element.isChecked);
            }
        }
        notifyDataSetChanged();
    }

    public void removeItem(final OptimizableElement element) {
        // The element must be in the list. Otherwise indexOf gives -1 and remove throws
        // IndexOutOfBoundsException before any counter changes.
        int pos = elements.indexOf(element);
        elements.remove(pos);
        if (element.isChecked) {
            checkedElementsCount.decrementAndGet();
        }
        elementsSize.addAndGet(-element.size);
        Activity activity = parent.getActivity();
        if (activity == null) {
            return;
        }
        Semaphore semaphore = new Semaphore(0);
        activity.runOnUiThread(() -> {
            // Uses the position captured before removal, since the element is no longer in the
            // list.
            notifyItemRemoved(pos);
            parent.onElementRemoved(element);
            // The parent is told the removed element is unchecked whether or not it was checked.
            parent.onElementCheckedStateChanged(element, false);
            semaphore.release();
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            Logger.get().writeLog(this, LogLevel.ERROR, e);
            Thread.currentThread().interrupt();
        }
    }

    public void clear() {
        // The counters are reset rather than decremented per element, and the parent gets no
        // removal or check-change callbacks.
        elements.clear();
        checkedElementsCount.set(0);
        elementsSize.set(0);
        Semaphore semaphore = new Semaphore(0);
        Activity activity = parent.getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                notifyDataSetChanged();
                semaphore.release();
            });
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                Logger.get().writeLog(this, LogLevel.ERROR, e);
                Thread.currentThread().interrupt();
            }
        }
    }

    public int getCheckedItemsCount() {
        return checkedElementsCount.get();
    }

    public long getElementsSize() {
        return elementsSize.get();
    }
}
