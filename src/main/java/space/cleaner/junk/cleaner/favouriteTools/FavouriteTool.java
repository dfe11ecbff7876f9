/*
 * Describes one shortcut tool with icon, title, description and action, and records when it was
 * last used in private SharedPreferences keyed by its title. The public clickListener runs the
 * action and then stamps the current time, which getLastUsingTime reads back, or 0 if the tool was
 * never used.
 */
package space.cleaner.junk.cleaner.favouriteTools;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

class FavouriteTool {
    /**
     * One preferences file holds the times of all tools, so two tools with the same title share
     * one timestamp.
     */
    private static final String TOOL_PREFERENCES_STORAGE =
            "space.cleaner.favourite_tools.tools";

    private final Context context;

    final int iconID;
    final String title, description;
    private final View.OnClickListener buttonAction;

    final View.OnClickListener clickListener;

    FavouriteTool(Context context, int iconID, String title, String description,
                  View.OnClickListener action) {
        this.context = context;
        this.iconID = iconID;
        this.title = title;
        this.description = description;
        this.buttonAction = action;

        // The action runs first, and the use time is saved after it returns.
        clickListener = view -> {
            buttonAction.onClick(view);
            saveLastUsingTime(System.currentTimeMillis());
        };
    }

    void saveLastUsingTime(long time) {
        SharedPreferences storage =
                context.getSharedPreferences(TOOL_PREFERENCES_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storage.edit();

        editor.remove(title);
        editor.putLong(title, time);
        editor.apply();
    }

    long getLastUsingTime() {
        SharedPreferences storage =
                context.getSharedPreferences(TOOL_PREFERENCES_STORAGE, Context.MODE_PRIVATE);
        return storage.getLong(title, 0);
    }
}
