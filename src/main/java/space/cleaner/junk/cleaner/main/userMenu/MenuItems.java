/*
 * Builds the fixed list of user-menu rows, settings then app locker. Each row holds an icon
 * resource, a title read from resources, and a click listener that opens a new instance of its
 * fragment through FragmentWrapper.openFragment.
 */
package space.cleaner.junk.cleaner.main.userMenu;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.favouriteTools.appLocker.AppLockerFragment;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.main.userMenu.settings.SettingsFragment;

/**
 * The rows of the user tab's menu; each opens its screen in the tab's menuFrame.
 */
public class MenuItems {

    public static List<MenuItem> get(Context context, FragmentManager fragmentManager) {
        // Arrays.asList gives a fixed-size list; MenuItemsAdapter copies it rather than changing
        // it.
        return Arrays.asList(
                new MenuItem(R.drawable.settings_icon, context.getString(R.string.settingsTitle),
                        v -> FragmentWrapper.openFragment(fragmentManager, new SettingsFragment())),
                new MenuItem(R.drawable.app_locker_icon, context.getString(R.string.appLockerTitle),
                        v -> FragmentWrapper.openFragment(fragmentManager, new AppLockerFragment())));
    }

    /**
     * Plain holder whose fields MenuItemsAdapter reads when it binds a row.
     */
    public static class MenuItem {
        final int iconID;
        final String title;
        final View.OnClickListener clickListener;

        MenuItem(int iconID, String title, View.OnClickListener clickListener) {
            this.iconID = iconID;
            this.title = title;
            this.clickListener = clickListener;
        }
    }
}
