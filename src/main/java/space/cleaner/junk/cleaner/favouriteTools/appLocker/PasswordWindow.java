/*
 * Dialog that cannot be cancelled and has no cancel listener.
 */
package space.cleaner.junk.cleaner.favouriteTools.appLocker;

import android.app.Dialog;
import android.content.Context;

import org.jetbrains.annotations.NotNull;

public class PasswordWindow extends Dialog {

    protected PasswordWindow(@NotNull Context context) {
        super(context, false, (android.content.DialogInterface.OnCancelListener) null);
    }
}
