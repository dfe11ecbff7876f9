/*
 * An image file entry holding its path, size, creation date and check state, plus a separate
 * record of the user's last choice. setChecked is the user path and updates both flags.
 * changeCheckingState is the bulk path: it can always clear the check, but only restores it where
 * the user's last choice was checked. The listener fires only on a real change. Example: after the
 * user unchecks an element, a bulk change to true leaves it unchecked.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.imagesGroup;

import java.util.Date;

class ImagesElement {
    final long size;
    final Date creationDate;
    final String path;
    private boolean isChecked;
    private boolean isCheckedByUser;
    private CheckedStateListener checkedStateListener;

    ImagesElement(String path, long size, long creationDate, boolean isChecked) {
        this.path = path;
        this.size = size;
        // Takes the creation time in milliseconds since the epoch.
        this.creationDate = new Date(creationDate);
        this.isChecked = isChecked;
        this.isCheckedByUser = this.isChecked;
    }

    void setOnCheckedChangeListener(CheckedStateListener listener) {
        checkedStateListener = listener;
    }

    void setChecked(boolean checked) {
        setChecked(checked, true);
    }

    void changeCheckingState(boolean checked) {
        setChecked(checked && isCheckedByUser, false);
    }

    boolean isChecked() {
        return isChecked;
    }

    private void setChecked(boolean checked, boolean markUserInteractedWithElement) {
        if (isChecked == checked) {
            return;
        }
        isChecked = checked;
        if (markUserInteractedWithElement) {
            isCheckedByUser = checked;
        }
        if (checkedStateListener != null) {
            checkedStateListener.onChanged(this, checked);
        }
    }

    interface CheckedStateListener {
        void onChanged(ImagesElement element, boolean selected);
    }
}
