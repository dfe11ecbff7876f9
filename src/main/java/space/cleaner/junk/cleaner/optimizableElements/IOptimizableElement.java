/*
 * Callback contract through which the element adapters report check changes, clicks, insertions
 * and removals to their owner, and get the activity whose UI thread they post list updates to.
 */
package space.cleaner.junk.cleaner.optimizableElements;

import android.app.Activity;

public interface IOptimizableElement {
    void onElementCheckedStateChanged(OptimizableElement element,
                                      boolean isChecked);

    void onElementClicked(OptimizableElement element);

    void onElementRemoved(OptimizableElement element);

    void onElementAdded(OptimizableElement element);

    Activity getActivity();
}
