/*
 * Builds the fixed list of three shortcut tools, each of which clears the fragment back stack and
 * opens its own screen. Unless asked not to, it orders the tools by the last-use time each one
 * reads from preferences, oldest first.
 */
package space.cleaner.junk.cleaner.favouriteTools;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.favouriteTools.appManager.AppManagerFragment;
import space.cleaner.junk.cleaner.favouriteTools.largeFiles.LargeFilesFragment;
import space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.WhatsappCleanerFragment;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.logger.Event;

public class FavouriteTools {

    /**
     * Defaults to ordering by last use.
     */
    public static List<FavouriteTool> get(Context context,
                                          FragmentManager fragmentManager) {
        return get(context, fragmentManager, false);
    }

    public static List<FavouriteTool> get(Context context,
                                          FragmentManager fragmentManager,
                                          boolean ignoreLastUsingDate) {
        // Arrays.asList gives a fixed-size list backed by an array: sorting works, but adding or
        // removing throws.
        List<FavouriteTool> toolsList = Arrays.asList(
                new FavouriteTool(context,
                        R.drawable.appmanager_tool_icon,
                        context.getString(R.string.appManagerTitle),
                        context.getString(R.string.appManagerDescription),
                        (v) -> {
                            // A null name with the inclusive flag pops every back-stack entry, so
                            // the tool opens from an empty stack.
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            FragmentWrapper.openFragment(fragmentManager, Event.FAVOURITE_TOOLS_APP_MANAGER, new AppManagerFragment());
                        }),
                new FavouriteTool(context,
                        R.drawable.large_file_tool_icon,
                        context.getString(R.string.largeFilesTitle),
                        context.getString(R.string.largeFilesDescription),
                        (v) -> {
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            FragmentWrapper.openFragment(fragmentManager, Event.FAVOURITE_TOOLS_LARGE_FILES, new LargeFilesFragment());
                        }),
                new FavouriteTool(context,
                        R.drawable.whatsapp_tool_icon,
                        context.getString(R.string.whatsAppCleanerTitle),
                        context.getString(R.string.whatsAppCleanerDescription),
                        (v) -> {
                            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            FragmentWrapper.openFragment(fragmentManager, Event.FAVOURITE_TOOLS_WHATS_APP, new WhatsappCleanerFragment());
                        }));

        // Sorts ascending, so never-used tools (time 0) come first and the most recent comes last;
        // times 0, 500, 200 give the order 0, 200, 500. Collections.sort is stable, so equal times
        // keep the declared order.
        if (!ignoreLastUsingDate) {
            Collections.sort(toolsList, (fav1, fav2) -> {
                long t1 = fav1.getLastUsingTime();
                long t2 = fav2.getLastUsingTime();

                // Same result as Long.compare, with no subtraction that could overflow.
                return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
            });
        }

        return toolsList;
    }
}
