/*
 * Base fragment that runs a scan job and a clean job on background threads, and switches its views
 * between loading, working and completion layouts. Each job goes through a FragmentExecutor in
 * fixed steps: onPreExecute on the UI thread, onExecute on the worker thread, then onPostExecute
 * and onExecutionFinished on the UI thread. Both jobs take the same two semaphores in the same
 * order, so they never overlap, and onDestroy interrupts them and waits on the first semaphore
 * before destroying. A clean that is not interrupted leads to an interstitial, a saved wall-clock
 * time under a key for each subclass, and possibly a reminder broadcast. The RUNTIME_MODE
 * argument, read in onLoaded, either starts a clean at once or hands the mode to the subclass.
 */
package space.cleaner.junk.cleaner.fragmentWrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADLoader;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.logger.Event;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.main.reminder.INotificationData;
import space.cleaner.junk.cleaner.main.reminder.NotificationData;
import space.cleaner.junk.cleaner.main.reminder.ReminderService;

public abstract class FragmentWrapper<T extends RecyclerView.Adapter> extends Fragment {
    /**
     * Minimum time in milliseconds that a clean keeps the loading layout visible, counted from
     * just before onPreExecute.
     */
    private final static long
            CLEANING_TIMEOUT = 3000;
    
    /**
     * Argument key that onLoaded reads; its string value selects the runtime mode.
     */
    @NonNls
    public static final String
            RUNTIME_MODE = "RUNTIME_MODE";
    
    /**
     * RUNTIME_MODE value that makes onLoaded call clean(), or only record the cleaning time when
     * isCleanOnImmediateStartup returns false.
     */
    @NonNls
    public static final String
            MODE_START_IMMEDIATE = "MODE_START_IMMEDIATE";
    
    /**
     * Suffix of the preferences key; getCleaningTimeKey puts the subclass's simple name in front
     * of it, so each subclass stores its own time.
     */
    @NonNls
    private final static String
            LAST_CLEANING_TIME_KEY = "fragmentLastCleaningTime";
    
    /**
     * Back stack name used when a completion fragment or modal is added.
     */
    @NonNls
    public final static String
            COMPLETION_FRAGMENT_TAG = "NotificationCleanerCompletionFragmentView";
    
    /**
     * Held by a running job from start to end, and by onDestroy around super.onDestroy, so
     * destruction waits for the current job to finish or stop.
     */
    private final Semaphore
            interruptingSemaphore = new Semaphore(1);
    /**
     * Both jobs acquire this second, after interruptingSemaphore, in the same order, so they
     * cannot hold one each and wait on each other.
     */
    private final Semaphore
            scanningSemaphore = new Semaphore(1);
    
    /**
     * Supplied by the subclass; it is notified after each job's onPostExecute, and its item count
     * picks the working layout.
     */
    protected T
            elementsAdapter;
    /**
     * The default POP_MAIN makes popBack clear the whole back stack.
     */
    protected BackAction
            backAction = BackAction.POP_MAIN;
    /**
     * executionThread is non-null from the start call until the job ends, and the start methods
     * refuse a second start while it is set.
     */
    protected FragmentExecutor
            scanningExecutor, cleaningExecutor;
    /**
     * Every layout method dereferences these views and cleanButton, so they must be assigned
     * before any job or layout call.
     */
    protected View
            loadingView, elementsView, elementsEmptyView;
    protected RecyclerView
            elementsList;
    protected Button
            cleanButton;
    protected ADLoader
            completionAD;
    
    /**
     * Set together with fragmentTag; while null, attach and detach are not reported.
     */
    private IFragmentWrapperListener
            lifecycleListener;
    private String
            fragmentTag;
    /**
     * Cached in onCreate and used by getContext, runOnUiThreadAndWait and saveLastCleaningTime, in
     * place of a fresh getActivity call.
     */
    private Activity
            activity;
    
    /**
     * Set to true only after an uninterrupted clean, and passed to the listener in onDetach.
     */
    private final AtomicBoolean
            isCleaningComplete = new AtomicBoolean(false);
    
    /**
     * Each step first checks the executor's interrupt flag, so once onDestroy has interrupted the
     * job, the remaining steps are skipped.
     */
    private final Runnable
            scanningRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                interruptingSemaphore.acquire();
                scanningSemaphore.acquire();
                
                // The job waits here so that onExecute starts only after the loading layout and
                // onPreExecute have run.
                if (!scanningExecutor.isInterrupted())
                    runOnUiThreadAndWait(() -> {
                        setLoadingLayout();
                        scanningExecutor.onPreExecute();
                    });
                
                if (!scanningExecutor.isInterrupted())
                    scanningExecutor.onExecute();
                
                // This step is posted without waiting; runOnUiThread drops it if the fragment is
                // no longer added.
                if (!scanningExecutor.isInterrupted())
                    runOnUiThread(() -> {
                        scanningExecutor.onPostExecute();
                        elementsAdapter.notifyDataSetChanged();
                        setWorkingLayout();
                        scanningExecutor.onExecutionFinished();
                    });
                
                // The thread is cleared before the semaphores are released, so a startScanning
                // that gets in after the release is not rejected.
                scanningExecutor.executionThread = null;
                scanningSemaphore.release();
                interruptingSemaphore.release();
            } catch (InterruptedException e) {
                Logger.get().writeLog(this, LogLevel.ERROR, e);
            }
        }
    };
    /**
     * Runs the same steps as the scan job, and adds padding time, the interstitial, the saved
     * cleaning time and the reminder broadcast.
     */
    private final Runnable
            cleaningRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                interruptingSemaphore.acquire();
                scanningSemaphore.acquire();
                
                // Start time for the padding below; elapsedRealtime is not affected by changes to
                // the wall clock.
                long timeMs = SystemClock.elapsedRealtime();
                
                if (!cleaningExecutor.isInterrupted())
                    runOnUiThreadAndWait(() -> {
                        setLoadingLayout();
                        cleaningExecutor.onPreExecute();
                    });
                
                if (!cleaningExecutor.isInterrupted())
                    cleaningExecutor.onExecute();
                
                if (!cleaningExecutor.isInterrupted()) {
                    // Remaining padding equals CLEANING_TIMEOUT minus elapsed time: if 500 ms have
                    // passed it sleeps 2500 ms, and if 2950 ms have passed the 50 ms left is under
                    // 100, so it does not sleep. SystemClock.sleep does not throw on interrupt but
                    // keeps the flag set, so the next check still sees it.
                    timeMs = FragmentWrapper.CLEANING_TIMEOUT - (SystemClock.elapsedRealtime() - timeMs);
                    //Keep the loading layout visible until the cleaning timeout has passed
                    if (timeMs > 100)
                        SystemClock.sleep(timeMs);
                }
                
                // The UI post-steps run from the interstitial callback, whose result is ignored;
                // isInterstitialAllowed is passed through to the ADLoader.
                if (!cleaningExecutor.isInterrupted())
                    completionAD.showInterstitial(isInterstitialAllowed(), result -> runOnUiThread(() -> {
                        cleaningExecutor.onPostExecute();
                        elementsAdapter.notifyDataSetChanged();
                        setCompletionLayout();
                        cleaningExecutor.onExecutionFinished();
                    }));
                
                // The flag and the saved time are set on the worker thread right after the ad is
                // requested, without waiting for the callback.
                if (!cleaningExecutor.isInterrupted()) {
                    isCleaningComplete.set(true);
                    saveLastCleaningTime(System.currentTimeMillis());
                }
                
                //Если очистка не была прервана
                if (!cleaningExecutor.isInterrupted()) {
                    // The default getNotificationDataInterface returns null, so no broadcast is
                    // sent unless a subclass overrides it.
                    INotificationData notificationInterface = getNotificationDataInterface();
                    //На случай, если указан override, но переопределние возвращает null
                    NotificationData cleaningData = notificationInterface != null ? notificationInterface.getNotificationData(FragmentWrapper.this.getContext()) : null;
                    
                    if (cleaningData != null) {
                        // The broadcast carries the action string of the notification type as an
                        // extra, under ReminderService's type key.
                        Intent listenerIntent = new Intent(ReminderService.NOTIFICATION_REMINDER_LISTENER);
                        listenerIntent.putExtra(ReminderService.NOTIFICATION_REMINDER_LISTENER_TYPE_KEY, cleaningData.type.getAction());
                        activity.getBaseContext().sendBroadcast(listenerIntent);
                    }
                }
                
                cleaningExecutor.executionThread = null;
                scanningSemaphore.release();
                interruptingSemaphore.release();
            } catch (InterruptedException e) {
                Logger.get().writeLog(this, LogLevel.ERROR, e);
            }
        }
    };
    
    public FragmentWrapper() {
        /* NOP */
    }
    
    /**
     * Opens the fragment with no event to log and an empty argument bundle.
     */
    public static void openFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment) {
        openFragment(fragmentManager, null, fragment, null);
    }
    
    /**
     * Logs the event after the fragment is opened, with an empty argument bundle.
     */
    public static void openFragment(@NonNull FragmentManager fragmentManager, @NonNull Event event, @NonNull Fragment fragment) {
        openFragment(fragmentManager, event, fragment, null);
    }
    
    /**
     * Opens the fragment with the given arguments and logs no event.
     */
    public static void openFragment(@NonNull FragmentManager fragmentManager, @NonNull Fragment fragment, @Nullable Bundle arguments) {
        openFragment(fragmentManager, null, fragment, arguments);
    }
    
    /**
     * A fragment that is already added is ignored. A null bundle becomes an empty one, so the
     * fragment's arguments are always replaced. The fragment replaces the content of
     * R.id.menuFrame and is pushed on the back stack under its own tag. commitAllowingStateLoss
     * does not throw if the activity has already saved its state, but the change can be lost.
     */
    public static void openFragment(@NonNull FragmentManager fragmentManager, @Nullable Event event, @NonNull Fragment fragment, @Nullable Bundle arguments) {
        if (fragment.isAdded())
            return;
        
        if (arguments == null)
            arguments = new Bundle();
        
        fragment.setArguments(arguments);
        
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        transaction.replace(R.id.menuFrame, fragment);
        transaction.addToBackStack(fragment.getTag());
        
        transaction.commitAllowingStateLoss();
        
        if (event != null)
            Logger.get().writeEvent(fragment.getContext(), event);
    }
    
    public abstract @Nullable String getBoostTitle(Context context);
    
    /**
     * Start scanning job
     */
    protected abstract void scan();
    
    /**
     * Start cleaning job
     */
    protected abstract void clean();
    
    /**
     * See {@link #MODE_START_IMMEDIATE}
     * @param runtimeMode new mode
     */
    protected abstract void onRuntimeModeSet(String runtimeMode);
    
    /**
     * Contract of the scheduled notification
     * Override if a notification reminder broadcast has to be sent after cleaning
     *
     * @return {@code null} or interface with data for notification
     */
    protected INotificationData getNotificationDataInterface() {
        // Default: no notification data, so a clean sends no broadcast.
        return null;
    }
    
    /**
     * Trigger to enable the interstitial AD block after cleaning
     * It is enabled by default
     *
     * @return {@code true} if the interstitial ad may be shown
     */
    @SuppressWarnings({"SameReturnValue", "WeakerAccess"})
    protected boolean isInterstitialAllowed() {
        // Default: the interstitial may be shown.
        return true;
    }
    
    /**
     * See {@link #MODE_START_IMMEDIATE}
     * @return Whether to clean immediately when the fragment starts
     */
    protected boolean isCleanOnImmediateStartup() {
        // Default: a MODE_START_IMMEDIATE start cleans at once.
        return true;
    }
    
    /**
     * Method creates instance of Admob ID
     *
     * @return Admob ID
     */
    @NotNull
    protected abstract ADMobID adMobUnitID();
    
    /**
     * The activity is cached, and the interstitial and banner start loading here, early, so that
     * the completion screens can take the banner from completionAD later.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        
        completionAD = new ADLoader(activity, adMobUnitID());
        completionAD.preloadInterstitial();
        completionAD.loadBanner();
    }
    
    /**
     * The listener is copied to a local before the null check and the call.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        IFragmentWrapperListener listener = lifecycleListener;
        
        if (listener != null)
            listener.onFragmentAttached(fragmentTag);
    }
    
    /**
     * Reports the tag together with whether a clean finished without interruption.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        
        IFragmentWrapperListener listener = lifecycleListener;
        
        if (listener != null)
            listener.onFragmentDetached(fragmentTag, isCleaningComplete.get());
    }
    
    /**
     * Running jobs are interrupted first. The method then blocks until the current job releases
     * interruptingSemaphore, so super.onDestroy never overlaps a job's steps. While it waits, the
     * interrupt is sent again every 100 ms, since a framework call may swallow it (a preferences
     * file that is still loading does).
     */
    @Override
    public void onDestroy() {
        // Slot 0 holds the scan thread and slot 1 the clean thread, and each is filled only if
        // that thread was running and not yet interrupted. onInterrupt is called before the thread
        // is interrupted.
        Thread[] interruptedThreads = new Thread[2];
        if (scanningExecutor != null) {
            Thread scanningThread = scanningExecutor.executionThread;
            
            if (scanningThread != null && !scanningThread.isInterrupted()) {
                scanningExecutor.onInterrupt();
                scanningThread.interrupt();
                interruptedThreads[0] = scanningThread;
            }
            
            // Cleared whether or not a thread was running.
            scanningExecutor.executionThread = null;
        }
        
        if (cleaningExecutor != null) {
            Thread cleaningThread = cleaningExecutor.executionThread;
            
            if (cleaningThread != null && !cleaningThread.isInterrupted()) {
                cleaningExecutor.onInterrupt();
                cleaningThread.interrupt();
                interruptedThreads[1] = cleaningThread;
            }
            
            cleaningExecutor.executionThread = null;
        }
        
        try {
            // Each 100 ms wait that fails to get the semaphore interrupts the recorded threads
            // again; the loop ends once the job releases the semaphore.
            while (!interruptingSemaphore.tryAcquire(100, TimeUnit.MILLISECONDS))
                for (Thread thread : interruptedThreads)
                    if (thread != null)
                        thread.interrupt();
            
            super.onDestroy();
            
            // Released after super.onDestroy, so a job still waiting can go on; its interrupt
            // checks then skip its steps.
            interruptingSemaphore.release();
        } catch (InterruptedException e) {
            Logger.get().writeLog(this, LogLevel.ERROR, e);
        }
    }
    
    /**
     * Returns the activity cached in onCreate, not the context the fragment is currently attached
     * to.
     */
    @NotNull
    @Override
    public final Context getContext() {
        return activity;
    }
    
    /**
     * Must be called before the fragment attaches for onFragmentAttached to be reported.
     */
    public void setLifecycleListener(@NotNull String fragmentTag, @NotNull IFragmentWrapperListener lifecycleListener) {
        this.fragmentTag = fragmentTag;
        this.lifecycleListener = lifecycleListener;
    }
    
    /**
     * @return Time in milliseconds of the last cleaning or 0 if it has not been done
     */
    public long getLastCleaningTime(@NotNull Context context) {
        // Reads the same key, built from the subclass name, that saveLastCleaningTime writes; the
        // default of 0 means no clean was saved.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getLong(getCleaningTimeKey(), 0);
    }
    
    public void popBack() {
        // POP_BACK pops one entry. POP_MAIN, with a null name and the inclusive flag, pops every
        // entry.
        switch (backAction) {
            case POP_BACK:
                getFragmentManager().popBackStack();
                break;
            case POP_MAIN:
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                break;
        }
    }
    
    /**
     * Выполняет {@link Runnable#run()} на UI-потоке, если фрагмент прикреплен к {@link FragmentWrapper#getContext()}.
     * Оболочка для {@link android.app.Activity#runOnUiThread(Runnable)}, позволяет избежать
     * {@link IllegalStateException} в случае, когда фрагмент удаляется во время
     * выполнения фонового потока.
     */
    public final void runOnUiThread(@NotNull Runnable action) {
        // The action is silently dropped when the fragment has no activity or is not added.
        Activity activity = getActivity();
        //Если в данный момент фрагмент полностью прикреплён к активити
        if (activity != null && isAdded())
            activity.runOnUiThread(action);
    }
    
    /**
     * Позволяет фрагменту начать выполнять свои обязанности после того, когда все
     * необходимые ему интерфейсы загружены. Запускает режим из аргумента {@link #RUNTIME_MODE}.
     * Переопределяя метод, оборачивайте код в {@link #runOnUiThread(Runnable)}.
     */
    protected void onLoaded() {
        // Without arguments, without the key, or with a null value, nothing happens.
        if (getArguments() == null || !getArguments().containsKey(RUNTIME_MODE))
            return;
        
        String mode = getArguments().getString(RUNTIME_MODE);
        
        if (mode == null)
            return;
        
        // A mode other than MODE_START_IMMEDIATE goes to onRuntimeModeSet.
        if (mode.equals(MODE_START_IMMEDIATE))
            //With option false saving last cleaning time is necessary
            if (isCleanOnImmediateStartup())
                clean();
            else
                saveLastCleaningTime(System.currentTimeMillis());
        else
            onRuntimeModeSet(mode);
    }
    
    /**
     * Copies the data into string-keyed arguments, attaches the preloaded banner, which may be
     * null, and adds the completion fragment on top of this one.
     */
    protected void showCompletionFragment(CompletionFragmentData completionData) {
        Bundle bundle = new Bundle();
        
        bundle.putInt("ViewIconExtra", completionData.icon);
        bundle.putString("ViewTitleExtra", completionData.title);
        bundle.putString("ViewLargeTitleExtra", completionData.largeTitle);
        bundle.putString("ViewMessageExtra", completionData.message);
        bundle.putString("ViewCommentExtra", completionData.comment);
        
        CompletionFragment completionFragment = new CompletionFragment();
        
        completionFragment.setArguments(bundle);
        completionFragment.setADBanner(completionAD.getBanner());
        
        showCompletionFragment(completionFragment);
    }
    
    /**
     * Same as above for the modal: a title, a size as a double and a unit of measure, plus the
     * banner.
     */
    protected void showCompletionModal(CompletionModalData completionData) {
        Bundle bundle = new Bundle();
        
        bundle.putString("ViewTitleExtra", completionData.title);
        bundle.putDouble("ViewSizeExtra", completionData.size);
        bundle.putString("ViewMeasureExtra", completionData.measure);
        
        CompletionModal completionFragment = new CompletionModal();
        
        completionFragment.setArguments(bundle);
        completionFragment.setADBanner(completionAD.getBanner());
        
        showCompletionFragment(completionFragment);
    }
    
    protected void setBackAction(BackAction backAction) {
        this.backAction = backAction;
    }
    
    /**
     * On start, during scanning and other background jobs
     */
    protected void setLoadingLayout() {
        // The button is disabled as well as hidden, so a tap queued before this runs cannot start
        // another job.
        cleanButton.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);
        elementsView.setVisibility(View.GONE);
        elementsEmptyView.setVisibility(View.GONE);
        cleanButton.setVisibility(View.GONE);
    }
    
    /**
     * On waiting for user action
     */
    protected void setWorkingLayout() {
        loadingView.setVisibility(View.GONE);
        // With 0 items the empty view shows and the clean button stays hidden; with 1 or more
        // items the list and the button show.
        if (elementsAdapter.getItemCount() == 0) {
            elementsView.setVisibility(View.GONE);
            elementsEmptyView.setVisibility(View.VISIBLE);
            cleanButton.setVisibility(View.GONE);
        } else {
            elementsView.setVisibility(View.VISIBLE);
            elementsEmptyView.setVisibility(View.GONE);
            cleanButton.setVisibility(View.VISIBLE);
        }
        cleanButton.setEnabled(true);
    }
    
    /**
     * On completion
     */
    protected void setCompletionLayout() {
        // All four views are hidden; the completion screen is added on top by
        // showCompletionFragment.
        loadingView.setVisibility(View.GONE);
        elementsView.setVisibility(View.GONE);
        elementsEmptyView.setVisibility(View.GONE);
        cleanButton.setVisibility(View.GONE);
    }
    
    /**
     * The thread is recorded before it starts, so a job that ends at once still clears it. Callers
     * are expected to use the UI thread.
     */
    protected void startScanning() throws IllegalArgumentException {
        // Throws if no scan executor is set or a scan thread is already recorded.
        if (scanningExecutor == null)
            throw new IllegalArgumentException("Scanning executor is not defined in this scope");
        
        if (scanningExecutor.executionThread != null)
            throw new IllegalArgumentException("Scanning is already running");
        
        Thread scanningThread = new Thread(scanningRunnable);
        
        scanningExecutor.executionThread = scanningThread;
        
        if (!scanningThread.isInterrupted())
            scanningThread.start();
    }
    
    protected void startCleaning() {
        // Follows the same rules as startScanning. Because both jobs share the semaphores, a clean
        // started during a scan waits until the scan ends.
        if (cleaningExecutor == null)
            throw new IllegalArgumentException("Cleaning executor is not defined in this scope");
        
        if (cleaningExecutor.executionThread != null)
            throw new IllegalArgumentException("Cleaning is already running");
        
        Thread cleaningThread = new Thread(cleaningRunnable);
        
        cleaningExecutor.executionThread = cleaningThread;
        
        if (!cleaningThread.isInterrupted())
            cleaningThread.start();
    }
    
    /**
     * Default true; a subclass can override it to return false.
     */
    public boolean isSwipeEnabled() {
        return true;
    }
    
    private void showCompletionFragment(@NonNull FragmentWrapperCompletion completionFragment) {
        // The completion screen is added, not swapped in, so this fragment stays below it and
        // returns when the entry is popped. Without a fragment manager, for example once detached,
        // it only logs an error.
        FragmentManager fragmentManager = getFragmentManager();
        
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            
            transaction.add(R.id.menuFrame, completionFragment);
            transaction.addToBackStack(FragmentWrapper.COMPLETION_FRAGMENT_TAG);
            transaction.commitAllowingStateLoss();
        } else
            Logger.get().writeLog(this, LogLevel.ERROR, "Can't show completion fragment. Fragment manager is undefined");
    }
    
    /**
     * Runs a job's step on the UI thread and waits for it, so that onExecute never starts before
     * onPreExecute has run (a list cleared there would lose what onExecute added). An interrupted
     * wait returns at once; the job then stops at its next check.
     */
    private void runOnUiThreadAndWait(@NotNull Runnable step) {
        // The semaphore starts at 0, so acquire blocks until the posted step has run and released
        // it. If the UI thread never runs the step, the worker waits until it is interrupted.
        Semaphore stepDone = new Semaphore(0);
        activity.runOnUiThread(() -> {
            step.run();
            stepDone.release();
        });
        try {
            stepDone.acquire();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so the executor's checks still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    private String getCleaningTimeKey() {
        // For a subclass whose simple name is Demo, the key is "Demo_fragmentLastCleaningTime".
        return String.format(Locale.US, "%s_%s", getClass().getSimpleName(), FragmentWrapper.LAST_CLEANING_TIME_KEY);
    }
    
    private void saveLastCleaningTime(long millis) {
        String key = getCleaningTimeKey();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        // Remove and put happen in one edit, and apply writes to disk asynchronously.
        editor.remove(key);
        editor.putLong(key, millis);
        editor.apply();
    }
}
