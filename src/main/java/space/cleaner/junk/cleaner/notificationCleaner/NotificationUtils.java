/*
 * Checks and requests notification listener access, and builds the identifier under which stored
 * notifications are looked up.
 */
package space.cleaner.junk.cleaner.notificationCleaner;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

import space.cleaner.junk.cleaner.R;

class NotificationUtils {

    private static final String NOTIFICATION_LISTENERS_PERMISSION_OPTION = "enabled_notification_listeners";

    static boolean hasNotificationsPermissions(Context context) {
        String enabledPackages = Settings.Secure.getString(context.getContentResolver(), NOTIFICATION_LISTENERS_PERMISSION_OPTION);

        if (enabledPackages != null) {
            // This is a substring match of the package name against the setting's text listing the
            // enabled listener components.
            return enabledPackages.contains(context.getPackageName());
        } else {
            // The setting is unset while no listener at all is enabled, so this one is not either.
            return false;
        }
    }

    static void showPermissionsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.notificationCleanerPermissionsRequestTitle)
                .setMessage(R.string.notificationCleanerPermissionsRequestMessage)
                .setPositiveButton(R.string.notificationCleanerPermissionsRequestPositiveButton, (dialog, which) -> {
                    // Uses the SDK constant on API 22 and later, and the same action written as a
                    // literal on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        context.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    } else {
                        context.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    }
                })
                .setNegativeButton(R.string.notificationCleanerPermissionsRequestNegativeButton, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    static String getNotificationIdentifier(Notification notification) {
        // postTime and uid are joined with no separator between them. Example: package
        // com.example.app, postTime 1500 and uid 3 give com.example.app_15003.
        return String.format(Locale.US, "%s_%d%d", notification.packageName, notification.postTime, notification.uid);
    }

}
