/*
 * Lists the notifications held by the notification listener service and lets the user dismiss
 * them, either one at a time by swiping or in bulk with the clean button. onCreateView registers a
 * local broadcast receiver before scan() runs. scan() asks the listener for all notifications,
 * then blocks its worker on a zero-permit semaphore until the receiver has loaded the stored
 * entries into the shared list and released a permit, or until five seconds pass. The worker then
 * turns each cancellable entry from another app into a list element. Each removal goes back to the
 * listener as a synchronous REMOVE broadcast.
 */
package space.cleaner.junk.cleaner.notificationCleaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.Application;
import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.main.userMenu.settings.SettingsFragment;
import space.cleaner.junk.cleaner.optimizableElements.IOptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableLinearElementsAdapter;
import space.cleaner.junk.cleaner.utils.Utils;

@SuppressWarnings("ConstantConditions")
public class NotificationCleanerFragment extends FragmentWrapper<OptimizableLinearElementsAdapter> implements IOptimizableElement {

    /**
     * Minimum gap between interstitial showings: 12 hours, which is 43,200,000 ms.
     */
    private static final long AD_TIMEOUT = TimeUnit.HOURS.toMillis(12);

    private static final String NOTIFICATIONS_PREFS_STORAGE = "space.cleaner.notification_cleaner.preferences";
    private static final String NOTIFICATIONS_PREFS_AD_KEY = "lastAdPresentingTime";

    /**
     * Registered in onCreateView and unregistered by the scan worker once its wait ends.
     */
    private NotificationsReceiver receiver = new NotificationsReceiver();
    /**
     * Starts with zero permits, so the scan worker blocks until the receiver releases one after
     * filling the list.
     */
    private Semaphore notificationsScannerSemaphore = new Semaphore(0);
    /**
     * The receiver fills this list on the main thread while the scan worker iterates it. The
     * copy-on-write list lets that iteration run without a ConcurrentModificationException while
     * the other side changes it.
     */
    private volatile List<Notification> notifications = new CopyOnWriteArrayList<>();

    @NonNull
    @Override
    @NotNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.notification_cleaner_fragment, container, false);

        fragmentView.findViewById(R.id.backButton).setOnClickListener(v -> popBack());
        fragmentView.findViewById(R.id.settingsButton).setOnClickListener(v ->
                FragmentWrapper.openFragment(getChildFragmentManager(), new SettingsFragment()));

        List<Integer> cardsTypes = Arrays.asList(OptimizableLinearElementsAdapter.FLAG_HIDE_SIZE, OptimizableLinearElementsAdapter.FLAG_RESIZABLE);
        elementsAdapter = new OptimizableLinearElementsAdapter(this, cardsTypes);

        elementsList = fragmentView.findViewById(R.id.notificationsList);
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.setAdapter(elementsAdapter);
        elementsView = elementsList;

        // No drag directions are allowed, and swipes go both left and right, so any horizontal
        // swipe dismisses a row.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder, @NonNull RecyclerView.ViewHolder target) {
                // Returning false rejects every move; with no drag directions, no move is
                // requested anyway.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                // The element is read at the holder's position before the adapter removes it. The
                // REMOVE broadcast is synchronous, so the listener has handled it before the row
                // disappears.
                OptimizableElement deletingElement = elementsAdapter.getElementAt(holder.getAdapterPosition());
                deleteElementNotification(deletingElement);
                elementsAdapter.removeItem(deletingElement);
                updateNotification();
                setWorkingLayout();
            }
        };
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(elementsList);

        elementsEmptyView = fragmentView.findViewById(R.id.notificationsEmptyView);
        loadingView = fragmentView.findViewById(R.id.loadingView);

        cleanButton = fragmentView.findViewById(R.id.cleanButton);
        cleanButton.setOnClickListener(v -> clean());

        // Registered before scan() so that the GET_ALL reply the listener broadcasts can reach
        // NotificationsReceiver.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).registerReceiver(receiver, new IntentFilter(NotificationListener.NOTIFICATION_EXECUTOR_RESPONSE));

        // A missing permission only shows the dialog; the scan below runs either way.
        if (!NotificationUtils.hasNotificationsPermissions(getContext())) {
            NotificationUtils.showPermissionsDialog(getContext());
        }

        scan();

        onLoaded();

        return fragmentView;
    }

    @NotNull
    @Override
    protected ADMobID adMobUnitID() {
        return ADMobID.NOTIFICATION_CLEANER;
    }

    @Nullable
    @Override
    public String getBoostTitle(Context context) {
        return context.getString(R.string.notificationCleanerBoostTitle);
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected boolean isInterstitialAllowed() {
        long lastAdShowingTime = getContext().getSharedPreferences(NOTIFICATIONS_PREFS_STORAGE, Context.MODE_PRIVATE).getLong(NOTIFICATIONS_PREFS_AD_KEY, 0);
        // Zero means no showing has been recorded yet. Example: if the last showing was at
        // 1,000,000 ms, the next is allowed once the clock passes 44,200,000 ms.
        boolean isAllowed = lastAdShowingTime == 0 || System.currentTimeMillis() > lastAdShowingTime + AD_TIMEOUT;

        // Each true answer stores the current time, so a granted check counts as a showing and
        // blocks the next 12 hours.
        if (isAllowed) {
            SharedPreferences.Editor editor = getContext().getSharedPreferences(NOTIFICATIONS_PREFS_STORAGE, Context.MODE_PRIVATE).edit();
            editor.remove(NOTIFICATIONS_PREFS_AD_KEY);
            editor.putLong(NOTIFICATIONS_PREFS_AD_KEY, System.currentTimeMillis());
            editor.apply();
        }

        return isAllowed;
    }

    @Override
    public void onElementAdded(OptimizableElement item) {

    }

    @Override
    public void onElementRemoved(OptimizableElement element) {

    }

    @Override
    public void onElementClicked(OptimizableElement clickedElement) {
        // Tapping a row opens the app that posted the notification; packages without a launch
        // intent are ignored.
        Intent packageLaunchIntent = getContext().getPackageManager().getLaunchIntentForPackage(clickedElement.packageName);
        if (packageLaunchIntent != null) {
            startActivity(packageLaunchIntent);
        }
    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean isChecked) {

    }

    private void deleteElementNotification(OptimizableElement element) {
        // Sends the element's object to the listener, which drops its stored copy or, if no copy
        // is stored, cancels the live notification.
        Intent deleteNotificationIntent = new Intent(NotificationListener.NOTIFICATION_EXECUTOR_EVENT);
        deleteNotificationIntent.putExtra(NotificationListener.NOTIFICATION_EVENT_ACTION, NotificationListener.NotificationAction.REMOVE.get());
        deleteNotificationIntent.putExtra(NotificationListener.NOTIFICATION_EXECUTOR_EVENT_REMOVE_NOTIFICATION, element.object);
        // sendBroadcastSync dispatches to registered receivers before returning, so the removal is
        // done when this method ends.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcastSync(deleteNotificationIntent);
    }

    private void updateNotification() {
        // A null notification with the EMPTY action refreshes the cleaner notification after
        // entries change.
        CleanerNotification.updateNotification(getContext(), null, CleanerNotification.NotificationAction.EMPTY);
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onPreExecute() {
                // Runs before the worker starts and clears the adapter and earlier results, so a
                // rescan does not duplicate rows.
                elementsAdapter.clear();
                if (notifications != null) {
                    notifications.clear();
                }
            }

            @Override
            public void onExecute() {
                Intent readAllNotificationsIntent = new Intent(NotificationListener.NOTIFICATION_EXECUTOR_EVENT);
                readAllNotificationsIntent.putExtra(NotificationListener.NOTIFICATION_EVENT_ACTION, NotificationListener.NotificationAction.GET_ALL.get());
                // This send is asynchronous; the listener answers with a
                // NOTIFICATION_EXECUTOR_RESPONSE broadcast, which NotificationsReceiver handles on
                // the main thread.
                LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(readAllNotificationsIntent);

                // Wait up to 5 seconds for the listener service to answer with the stored notifications
                try {
                    // The boolean result is not checked. After a timeout the code goes on with
                    // whatever the list holds, which may be empty since onPreExecute cleared it.
                    notificationsScannerSemaphore.tryAcquire(5, TimeUnit.SECONDS);
                    LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(receiver);
                    // Drops any extra permits left by further responses, so a later wait does not
                    // pass at once.
                    notificationsScannerSemaphore.drainPermits();
                } catch (InterruptedException e) {
                    LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(receiver);
                    return;
                }

                if (notifications == null) {
                    return;
                }

                PackageManager packageManager = getContext().getPackageManager();

                for (Notification notification : notifications) {
                    ApplicationInfo appInfo;
                    try {
                        String packageName = notification.packageName;
                        // The package is looked up first. For an uninstalled package this throws
                        // NameNotFoundException, which is logged, and the entry is skipped.
                        appInfo = packageManager.getApplicationInfo(packageName, 0);

                        // Entries posted by this app itself, and ones that cannot be cancelled,
                        // are left out of the list.
                        if (packageName.equals(Application.packageName)) {
                            continue;
                        }

                        if (!notification.isCancellable) {
                            continue;
                        }

                        // The identifier is the notification key on API 20 and later, and the uid
                        // before that. The size is 0, and the Notification itself is passed in.
                        OptimizableElement element = new OptimizableElement(
                                Utils.getPackageLogo(packageManager, appInfo),
                                appInfo.loadLabel(packageManager).toString(),
                                notification.data, packageName,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? notification.key : notification.uid,
                                0,
                                notification,
                                true
                        );

                        elementsAdapter.addItem(element);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.get().writeLog(this, LogLevel.ERROR, e);
                    }

                    // Checked after each entry, so interrupting the executor stops the loop early.
                    if (isInterrupted()) {
                        break;
                    }
                }

                updateNotification();
            }
        };

        startScanning();
    }

    @Override
    protected void clean() {
        cleaningExecutor = new FragmentExecutor() {
            @Override
            public void onExecute() {
                // Each selected element must also have isChecked set before its REMOVE broadcast
                // is sent.
                List<OptimizableElement> selectedElements = elementsAdapter.getSelectedElements();

                for (OptimizableElement element : selectedElements) {
                    if (element.isChecked) {
                        deleteElementNotification(element);
                    }

                    if (isInterrupted()) {
                        break;
                    }
                }
            }

            @Override
            public void onPostExecute() {
                updateNotification();

                NotificationCleanerCompletionFragmentView completionFragmentView = new NotificationCleanerCompletionFragmentView();
                completionFragmentView.setADBanner(completionAD.getBanner());

                // Adds the completion screen over R.id.menuFrame and puts it on the back stack.
                // commitAllowingStateLoss avoids an exception if the state was already saved when
                // cleaning finished.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.menuFrame, completionFragmentView);
                transaction.addToBackStack(completionFragmentView.getTag());
                transaction.commitAllowingStateLoss();
            }
        };

        startCleaning();
    }

    @Override
    protected boolean isCleanOnImmediateStartup() {
        // Returning false keeps cleaning from starting when the fragment opens; it runs from the
        // clean button instead.
        return false;
    }

    @Override
    protected void onRuntimeModeSet(String mode) {

    }

    /**
     * Loads the stored notifications when the listener reports GET_ALL, then wakes the scan
     * worker.
     */
    private class NotificationsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String actionExtra = intent.getStringExtra(NotificationListener.NOTIFICATION_EVENT_ACTION);

            // find returns null for a missing or unknown action, and such intents are ignored.
            NotificationListener.NotificationAction action = NotificationListener.NotificationAction.find(actionExtra);
            if (action == null) {
                return;
            }

            switch (action) {
                case GET_ALL:
                    // Replaces the whole list, so repeated responses do not duplicate entries.
                    notifications.clear();

                    // Each stored value is read as a JSON string; values that fail the cast or the
                    // parse are logged and skipped.
                    for (Object object : context.getSharedPreferences(NotificationListener.NOTIFICATIONS_STORAGE_NAME, Context.MODE_PRIVATE).getAll().values()) {
                        try {
                            notifications.add(Notification.getFromJSON((String) object));
                        } catch (Exception e) {
                            Logger.get().writeLog(this, LogLevel.ERROR, e);
                        }
                    }

                    // Releasing only after the list is complete lets the worker read a full list.
                    notificationsScannerSemaphore.release();
                    break;
            }
        }
    }

}
