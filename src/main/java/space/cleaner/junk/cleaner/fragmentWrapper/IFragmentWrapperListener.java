/*
 * Receives a FragmentWrapper's tag on attach and on detach, with whether cleaning completed.
 */
package space.cleaner.junk.cleaner.fragmentWrapper;

import org.jetbrains.annotations.NotNull;

public interface IFragmentWrapperListener {
    void onFragmentAttached(@NotNull String fragmentTag);
    
    void onFragmentDetached(@NotNull String fragmentTag, boolean isCleaned);
}
