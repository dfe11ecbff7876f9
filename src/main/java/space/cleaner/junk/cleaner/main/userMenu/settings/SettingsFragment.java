/*
 * Shows two settings. The notification switch starts from the stored flag, and each change stores
 * the flag and turns CleanerNotification's toggle on or off. The language row shows the name
 * matching the stored or device language and opens a list. A pick is saved through LocaleHelper
 * and, when the host is ActivityMain, the activity restarts.
 */
package space.cleaner.junk.cleaner.main.userMenu.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.main.ActivityMain;
import space.cleaner.junk.cleaner.notificationCleaner.CleanerNotification;
import space.cleaner.junk.cleaner.utils.LocaleHelper;

/**
 * Settings: the notification cleaner's summary notification on or off, and the app's language.
 */
public class SettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_view, container, false);
        // Back pops this fragment off its manager's back stack.
        view.findViewById(R.id.backButton).setOnClickListener(v -> getFragmentManager().popBackStack());

        // Stored under the key NotificationListener reads; on by default, as there.
        String notificationsKey = getString(R.string.toggleNotificationsPref);
        SwitchCompat notificationsSwitch = view.findViewById(R.id.notificationsSwitch);
        notificationsSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(notificationsKey, true));
        notificationsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The flag is stored first, then the notification is changed to match.
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(notificationsKey, isChecked).apply();
            if (isChecked) {
                CleanerNotification.enableNotificationToggle(getContext());
            } else {
                CleanerNotification.disableNotificationToggle(getContext());
            }
        });

        String[] languageNames = getResources().getStringArray(R.array.languageNames);
        String[] languageCodes = getResources().getStringArray(R.array.languageCodes);
        // indexOf gives -1 when the current language is missing from languageCodes, for example a
        // device language the app does not list.
        int languageIndex = Arrays.asList(languageCodes).indexOf(LocaleHelper.getLanguage(getContext()));
        TextView languageView = view.findViewById(R.id.languageLabel);
        // A -1 index becomes 0, so such a language shows the first name in the list.
        languageView.setText(languageNames[Math.max(languageIndex, 0)]);
        view.findViewById(R.id.languageButton).setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setTitle(R.string.settingsLanguage)
                .setItems(languageNames, (dialog, which) -> {
                    // which is an index into languageNames and is used on languageCodes, so the
                    // two arrays must have the same length and order.
                    LocaleHelper.setLanguage(getActivity(), languageCodes[which]);
                    // Another host gets no restart, though the language is still saved and applied
                    // to its resources.
                    if (getActivity() instanceof ActivityMain) {
                        ((ActivityMain) getActivity()).restart();
                    }
                })
                .show());

        return view;
    }
}
