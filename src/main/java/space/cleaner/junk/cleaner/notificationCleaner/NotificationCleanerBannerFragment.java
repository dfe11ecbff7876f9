/*
 * Intro screen of the notification cleaner with a back button and a clean button. Back pops the
 * stack of the fragment manager that holds this banner. Clean shows a NotificationCleanerFragment
 * inside this fragment's own menuFrame, through the child fragment manager.
 */
package space.cleaner.junk.cleaner.notificationCleaner;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import space.cleaner.junk.cleaner.R;

public class NotificationCleanerBannerFragment extends Fragment {
    public static final String BANNER_STATE_PREFERENCE = "IS_NOTIFICATION_BANNER_SHOWS";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_cleaner_banner, container, false);

        view.findViewById(R.id.backButton).setOnClickListener(v -> getFragmentManager().popBackStack());
        Button clean = view.findViewById(R.id.cleanButton);
        clean.setOnClickListener(v -> onCleanClicked());

        return view;
    }

    /**
     * The tag is still null because the new fragment has not been added, so the back-stack entry
     * has no name. commitAllowingStateLoss lets the swap go through even after the state has been
     * saved, but then it can be lost when the state is restored.
     */
    private void onCleanClicked() {
        Fragment notificationCleaner = new NotificationCleanerFragment();
        Bundle bundle = new Bundle();
        notificationCleaner.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.menuFrame, notificationCleaner);

        fragmentTransaction.addToBackStack(notificationCleaner.getTag());
        fragmentTransaction.commitAllowingStateLoss();
    }
}
