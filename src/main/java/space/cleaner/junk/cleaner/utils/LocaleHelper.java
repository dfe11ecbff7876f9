package space.cleaner.junk.cleaner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v7.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language the user chose in settings and applies it to a context's resources.
 */
public class LocaleHelper {
    private static final String SELECTED_LANGUAGE_KEY = "selectedLanguage";

    /**
     * Applies the chosen language, or the device's one if none was chosen; call it before the
     * layout is inflated.
     */
    public static void onAttach(Context context) {
        updateResources(context, getLanguage(context));
    }

    public static String getLanguage(Context context) {
        // Locale.getDefault is replaced by updateResources, so after its first call this default
        // is the last applied language, not the device's.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SELECTED_LANGUAGE_KEY, Locale.getDefault().getLanguage());
    }

    /**
     * Saves the language and applies it to the context; screens created later use it too.
     */
    public static void setLanguage(Context context, String language) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(SELECTED_LANGUAGE_KEY, language);
        editor.apply();
        updateResources(context, language);
    }

    private static void updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Changes the JVM-wide default too, so String.format without a locale and new formatters
        // follow the chosen language.
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        // Copied so the resources' own configuration is not changed before updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
