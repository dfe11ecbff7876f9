/*
 * Main screen: a swipeable pager of two page fragments, main and user, kept in step with a bottom
 * navigation bar in both directions. Back presses are routed into the current page's child back
 * stack, and an empty stack needs a second press within two seconds to exit. onCreate also
 * installs a process-wide uncaught-exception logger, starts the reminder service, asks for storage
 * write permission, and turns a notification intent's action into a startup action on the main
 * fragment, logging the tap.
 */
package space.cleaner.junk.cleaner.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapperCompletion;
import space.cleaner.junk.cleaner.logger.Event;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.main.reminder.ReminderNotification;
import space.cleaner.junk.cleaner.main.reminder.ReminderService;
import space.cleaner.junk.cleaner.notificationCleaner.CleanerNotification;
import space.cleaner.junk.cleaner.utils.LocaleHelper;
import space.cleaner.junk.cleaner.utils.TabPager;

public class ActivityMain extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Milliseconds after a first back press during which a second press exits.
     */
    private static final int EXIT_BUTTON_TIMEOUT = 2000;

    /**
     * The catcher that an earlier instance started; a recreated activity keeps it rather than
     * wrapping it again.
     */
    private static Thread.UncaughtExceptionHandler exceptionCatcher;

    private LinearLayout permissionRequestView;
    /**
     * Menu item id of the page shown; selecting it again pops back instead of switching pages.
     */
    private AtomicInteger selectedMenuItemId;

    private TabPager pager;
    /**
     * Set by a first back press on an empty back stack and cleared by a delayed task after
     * EXIT_BUTTON_TIMEOUT.
     */
    private AtomicBoolean isExitConfirmed = new AtomicBoolean(false);


    /**
     * Indexed by NavigationFragments ordinal; onPageSelected uses a page position as a menu index,
     * so this order must match the bottom menu's item order.
     */
    private final List<NavigationFragment> navigationFragments = new ArrayList<>();

    public ActivityMain() {
        // List.add at an index needs entries added in ordinal order, MAIN at 0 then USER at 1, or
        // it throws IndexOutOfBoundsException.
        navigationFragments.add(NavigationFragments.MAIN.ordinal(), new NavigationFragment(new MainFragment(), R.id.main));
        navigationFragments.add(NavigationFragments.USER.ordinal(), new NavigationFragment(new UserFragment(), R.id.user));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LocaleHelper.onAttach(this);
        super.onCreate(savedInstanceState);
        startExceptionCatcher();

        new ReminderService(this).start();

        setContentView(R.layout.main_activity);

        permissionRequestView = findViewById(R.id.permissionsRequest);
        // Lets the user retry the permission request from the request view.
        findViewById(R.id.requestPermissionButton).setOnClickListener(e -> checkPermissions());

        pager = findViewById(R.id.menuLayout);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return navigationFragments.get(position).getFragment();
            }

            @Override
            public int getCount() {
                return navigationFragments.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A recreated activity gets back the page the pager restored, not the new one in the
                // list, so the list takes the page that is shown.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                navigationFragments.set(position, new NavigationFragment(fragment, navigationFragments.get(position).getMenuId()));
                return fragment;
            }
        });

        // The first page's item starts selected, matching the pager's initial page 0.
        selectedMenuItemId = new AtomicInteger(navigationFragments.get(0).getMenuId());
        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener((MenuItem item) -> {
            // Reselecting the current item only pops that page's child back stack; with false, an
            // empty stack shows no exit prompt. The listener then returns false, leaving the item
            // as it was.
            if (item.getItemId() == selectedMenuItemId.get()) {
                popBackIfNeeded(false);
                return false;
            }

            selectedMenuItemId.set(item.getItemId());
            // Finds the page whose menu id matches the tapped item and moves the pager there,
            // which in turn fires onPageSelected.
            for (int i = 0; i < navigationFragments.size(); i++) {
                if (navigationFragments.get(i).getMenuId() == item.getItemId()) {
                    pager.setCurrentItem(i);
                }
            }
            return true;
        });

        // The items show their icons only, without labels.
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the bar and selectedMenuItemId in step when the user swipes instead of
                // tapping.
                MenuItem menuItem = bottomNavigationView.getMenu().getItem(position);
                selectedMenuItemId.set(menuItem.getItemId());
                menuItem.setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Returns false when the page fragment is missing or detached. When menuFrame holds a
        // FragmentWrapper, it returns that wrapper's isSwipeEnabled. Otherwise it returns true.
        pager.setOnSwipeListener((view, motionEvent) -> {
            Fragment fragment = navigationFragments.get(pager.getCurrentItem()).getFragment();
            if (fragment == null || !fragment.isAdded()) {
                return false;
            }
            Fragment wrapperFragment = fragment.getChildFragmentManager().findFragmentById(R.id.menuFrame);
            if (wrapperFragment instanceof FragmentWrapper) {
                pager.performClick();
                return ((FragmentWrapper) wrapperFragment).isSwipeEnabled();
            }
            return true;
        });

        checkPermissions();
        YandexMetrica.reportEvent("OpenApp");
        Intent intent = getIntent();
        // Only intents with an action are checked; the launcher's MAIN action matches no case and
        // sets nothing.
        if (intent != null && intent.getAction() != null) {
            StartupAction startupAction = null;
            Event event = null;
            switch (intent.getAction()) {
                case ReminderNotification.JUNK_NOTIFICATION_ACTION_TYPE:
                    YandexMetrica.reportEvent("ClickJunkNotifications");
                    startupAction = StartupAction.OPEN_JUNK_CLEANER;
                    event = Event.NOTIFICATION_TAPPED;
                    break;
                case ReminderNotification.LARGE_FILES_NOTIFICATION_ACTION_TYPE:
                    YandexMetrica.reportEvent("ClickLargeFilesNotifications");
                    startupAction = StartupAction.OPEN_LARGE_FILES;
                    event = Event.NOTIFICATION_TAPPED;
                    break;
                case ReminderNotification.DUPLICATED_PHOTOS_NOTIFICATION_ACTION_TYPE:
                    YandexMetrica.reportEvent("ClickDuplicatedPhotosNotifications");
                    startupAction = StartupAction.OPEN_DUPLICATED_PHOTOS;
                    event = Event.NOTIFICATION_TAPPED;
                    break;
                case ReminderNotification.CPU_COOLER_NOTIFICATION_ACTION_TYPE:
                    YandexMetrica.reportEvent("ClickCoolerNotifications");
                    startupAction = StartupAction.OPEN_CPU_COOLER;
                    event = Event.NOTIFICATION_TAPPED;
                    break;
                // A notification-cleaner tap sets a startup action but no Event, so nothing goes
                // to writeEvent.
                case CleanerNotification.CLEAR_NOTIFICATIONS_ACTION_TYPE:
                    YandexMetrica.reportEvent("ClickClearNotifications");
                    startupAction = StartupAction.OPEN_NOTIFICATION_CLEANER;
                    break;
            }
            if (startupAction != null) {
                ((MainFragment) navigationFragments.get(NavigationFragments.MAIN.ordinal()).getFragment()).setStartupAction(startupAction);
                if (event != null) {
                    Logger.get().writeEvent(this, event);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A false result means the press was not consumed, so the activity finishes.
        if (!popBackIfNeeded(true)) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for this request hides the request view and shows the pager, whatever
        // grantResults holds.
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE) {
            permissionRequestView.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the launching intent, so an action it carried is handled again by the new instance's
     * onCreate.
     */
    public void restart() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Returns true when the back press was consumed. It returns false when the activity is not the
     * task root, and logs and returns true when the page is detached. With an empty child stack, a
     * back press shows the exit prompt, arms the flag and returns true, and a press within the
     * window returns false so the caller exits. Otherwise it pops the child in menuFrame through
     * the wrapper's popBack or the child manager.
     */
    private boolean popBackIfNeeded(boolean isFromOnBackPressed) {
        if (!isTaskRoot()) {
            return false;
        }
        Fragment fragment = navigationFragments.get(pager.getCurrentItem()).getFragment();
        if (!fragment.isAdded()) {
            Logger.get().writeLog(this, LogLevel.WARNING, "Trying to pop back detached fragment");
            return true;
        }
        if (fragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
            if (!isExitConfirmed.get()) {
                if (isFromOnBackPressed) {
                    Toast.makeText(this, getString(R.string.exitRequest), Toast.LENGTH_SHORT).show();
                    isExitConfirmed.set(true);
                    // Example: a press at 0 ms prompts, a press at 1500 ms exits, and a press at
                    // 2500 ms prompts again. compareAndSet clears the flag only if it is still
                    // set.
                    new Handler().postDelayed(() -> isExitConfirmed.compareAndSet(true, false), EXIT_BUTTON_TIMEOUT);
                }
                return true;
            } else {
                return false;
            }
        } else {
            Fragment childFragment = fragment.getChildFragmentManager().findFragmentById(R.id.menuFrame);
            if (childFragment != null && childFragment.isAdded()) {
                if (childFragment instanceof FragmentWrapper) {
                    ((FragmentWrapper) childFragment).popBack();
                } else if (childFragment instanceof FragmentWrapperCompletion) {
                    ((FragmentWrapperCompletion) childFragment).popBack();
                } else {
                    fragment.getChildFragmentManager().popBackStack();
                }
                return true;
            } else {
                Logger.get().writeLog(this, LogLevel.WARNING, "Trying to pop back detached fragment or fragment is undefined");
                return false;
            }
        }
    }

    private void checkPermissions() {
        // Runtime permission checks start at API 23; older versions grant declared permissions at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST_CODE);
            }
        }
        // Runs right after any request is made, without waiting for the result.
        permissionRequestView.setVisibility(View.GONE);
        pager.setVisibility(View.VISIBLE);
    }

    /**
     * Skips when this class's catcher is already the default, so a recreated activity does not
     * wrap its own catcher and log each crash twice. The catcher logs the crash as UNCAUGHT, then
     * passes it to the handler that was default before, so that handler's crash handling still
     * runs. With no earlier handler it exits the process with status 2.
     */
    private void startExceptionCatcher() {
        if (exceptionCatcher != null && Thread.getDefaultUncaughtExceptionHandler() == exceptionCatcher) {
            return;
        }
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        exceptionCatcher = (Thread thread, Throwable throwable) -> {
            Logger.get().writeLog(ActivityMain.class, LogLevel.UNCAUGHT, throwable);
            if (handler != null) {
                handler.uncaughtException(thread, throwable);
            } else {
                System.exit(2);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(exceptionCatcher);
    }

    /**
     * Ordinals index navigationFragments.
     */
    private enum NavigationFragments {
        MAIN,
        USER
    }

    /**
     * Pairs a page fragment with the bottom-menu item id that selects it.
     */
    private class NavigationFragment {
        private final Fragment fragment;
        private final int menuId;

        NavigationFragment(Fragment fragment, int menuId) {
            this.fragment = fragment;
            this.menuId = menuId;
        }

        Fragment getFragment() {
            return fragment;
        }

        int getMenuId() {
            return menuId;
        }
    }
}
