/*
 * Holds one duplicate photo's path, size and date with a checked flag, and reports each real
 * change of that flag to one listener. It keeps the user's own choice apart from bulk changes:
 * setChecked records the choice, while changeCheckingState applies a bulk state without
 * overwriting it.
 */
package space.cleaner.junk.cleaner.duplicatedPhotos;

import java.util.Date;

class DuplicatesElement
{
    final String path;
    final long size;
    final Date creationDate;
    private boolean isChecked;
    /**
     * Last state given by the constructor or setChecked; bulk changes leave it alone.
     */
    private boolean isCheckedByUser;

    private CheckedStateListener checkedStateListener;

    DuplicatesElement(final String path, final long size, final long creationDate, final boolean isChecked)
    {
        this.path = path;
        this.size = size;
        this.creationDate = new Date(creationDate);
        this.isChecked = isChecked;
        this.isCheckedByUser = isChecked;
    }

    void setOnCheckedChangeListener(CheckedStateListener listener)
    {
        this.checkedStateListener = listener;
    }

    void setChecked(boolean isChecked)
    {
        setChecked(isChecked, true);
    }

    void changeCheckingState(final boolean isChecked)
    {
        // Example: an element the user unchecked holds false here, so turning everything on keeps
        // it unchecked, while a preselected one comes back on.
        setChecked(isChecked && isCheckedByUser, false);
    }

    private void setChecked(boolean isChecked, boolean isUserIntention)
    {
        // Does nothing when the state is unchanged, so the listener fires only on real changes and
        // the counters never move twice.
        if (this.isChecked == isChecked)
        {
            return;
        }

        this.isChecked = isChecked;
        this.isCheckedByUser = isUserIntention ? isChecked : this.isCheckedByUser;

        if (checkedStateListener != null)
        {
            checkedStateListener.onChanged(this, isChecked);
        }
    }

    boolean isChecked()
    {
        return isChecked;
    }

    interface CheckedStateListener
    {
        void onChanged(final DuplicatesElement element, final boolean isChecked);
    }
}
