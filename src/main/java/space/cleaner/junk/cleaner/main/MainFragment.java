/*
 * Builds the home screen: a pulsing boost button, one button per tool, a battery percentage and a
 * favourite-tools list. The constructor creates one wrapped tool fragment per tag and registers
 * this fragment as their lifecycle listener, so a detaching tool calls back into updateView with
 * its tag. updateView also runs on each onResume; it picks the tool the boost button opens and
 * recomputes the averaged free-resource percentage. The battery receiver registered in
 * onCreateView is unregistered in onDestroyView, so the two stay paired, and setStartupAction must
 * precede onAttach to take effect.
 */
package space.cleaner.junk.cleaner.main;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.batterySaver.BatterySaverFragment;
import space.cleaner.junk.cleaner.cpuCooler.CPUCoolerFragment;
import space.cleaner.junk.cleaner.duplicatedPhotos.DuplicatedPhotosFragment;
import space.cleaner.junk.cleaner.favouriteTools.FavouriteTools;
import space.cleaner.junk.cleaner.favouriteTools.FavouriteToolsAdapter;
import space.cleaner.junk.cleaner.favouriteTools.largeFiles.LargeFilesFragment;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.fragmentWrapper.IFragmentWrapperListener;
import space.cleaner.junk.cleaner.junkCleaner.JunkCleanerFragment;
import space.cleaner.junk.cleaner.logger.Event;
import space.cleaner.junk.cleaner.notificationCleaner.NotificationCleanerBannerFragment;
import space.cleaner.junk.cleaner.notificationCleaner.NotificationCleanerFragment;
import space.cleaner.junk.cleaner.speedBooster.SpeedBoosterFragment;
import space.cleaner.junk.cleaner.utils.Utils;

public class MainFragment extends Fragment implements IFragmentWrapperListener
{
    private static final String JUNK_CLEANER_FRAGMENT_TAG       = "JUNK_CLEANER";
    private static final String SPEED_BOOSTER_FRAGMENT_TAG      = "SPEED_BOOSTER";
    private static final String CPU_COOLER_FRAGMENT_TAG         = "CPU_COOLER";
    private static final String BATTERY_SAVER_FRAGMENT_TAG      = "BATTERY_SAVER";
    private static final String NOTIFICATIONS_CLEANER_FRAGMENT_TAG = "NOTIFICATIONS_CLEANER";
    private static final String DUPLICATED_PHOTOS_FRAGMENT_TAG  = "DUPLICATED_PHOTOS";

    /**
     * Insertion order matters: a LinkedHashMap keeps the put order, and getNextBoostFragment uses
     * the first entry (the junk cleaner) as its baseline, so reordering the puts changes which
     * tool the boost button offers.
     */
    private final Map<String, BoostButtonAction> boostableFragments;

    private TextView boostLevelLabel;
    private TextView boostLabel;
    private View boostButton;
    private TextView batteryLevelLabel;

    /**
     * Pairs a tool fragment with the analytics event passed to FragmentWrapper.openFragment when
     * the tool is opened from the boost button.
     */
    private class BoostButtonAction
    {
        private final Event eventType;
        private final FragmentWrapper fragment;

        public BoostButtonAction(Event eventType, FragmentWrapper fragment)
        {
            this.eventType = eventType;
            this.fragment = fragment;
        }
    }

    public MainFragment()
    {
        boostableFragments = new LinkedHashMap<>();

        // Boostable applications in case of a priority. All fragments from this list
        // should implement necessary methods (getLastCleaningTime(), getBoostTitle())
        //
        boostableFragments.put(JUNK_CLEANER_FRAGMENT_TAG, new BoostButtonAction(Event.BIG_BUTTON_CLEAN, new JunkCleanerFragment()));
        boostableFragments.put(SPEED_BOOSTER_FRAGMENT_TAG, new BoostButtonAction(Event.BUG_BUTTON_BOOST, new SpeedBoosterFragment()));
        boostableFragments.put(CPU_COOLER_FRAGMENT_TAG, new BoostButtonAction(Event.BUG_BUTTON_COOL_DOWN, new CPUCoolerFragment()));
        boostableFragments.put(BATTERY_SAVER_FRAGMENT_TAG, new BoostButtonAction(Event.BUG_BUTTON_SAVE_POWER, new BatterySaverFragment()));
        boostableFragments.put(NOTIFICATIONS_CLEANER_FRAGMENT_TAG, new BoostButtonAction(Event.BUG_BUTTON_CLEAR_NOTIFICATIONS, new NotificationCleanerFragment()));
        boostableFragments.put(DUPLICATED_PHOTOS_FRAGMENT_TAG, new BoostButtonAction(Event.BUG_BUTTON_CLEAR_DUPLICATES, new DuplicatedPhotosFragment()));

        // Each map entry's tag becomes the lifecycle tag, so onFragmentDetached later reports the
        // same key that updateView looks up with containsKey.
        for (String key : boostableFragments.keySet())
        {
            FragmentWrapper fragment = boostableFragments.get(key).fragment;
            if (fragment != null)
                fragment.setLifecycleListener(key, this);
        }
    }

    /**
     * Read once in onAttach and left set afterwards, so a later onAttach on this same instance
     * opens the tool again.
     */
    private StartupAction startupAction = null;

    /**
     * Set local startup action for MainFragment. Called while activity starts
     *
     * @param action instance of StartupAction
     */
    public void setStartupAction(StartupAction action)
    {
        startupAction = action;
    }

    /**
     * Receive battery level info
     */
    private BroadcastReceiver batteryLevelReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both extras fall back to -1 when the intent is null or lacks them; with both at -1
            // the ratio below is 1 and the label reads 100%.
            int rawlevel = -1;
            if (intent != null)
                rawlevel = intent.getIntExtra("level", -1);

            int scale = -1;
            if (intent != null)
                scale = intent.getIntExtra("scale", -1);

            // Converts the raw reading to a percentage and truncates it, e.g. level 45 on scale
            // 100 gives 0.45 * 100 = 45, shown as "45%".
            int level = (int) (((float) rawlevel / (float) scale) * 100.0f);

            String levelInfo = String.format(Locale.US, "%d%%", level);
            batteryLevelLabel.setText(levelInfo);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.main_fragment_view, container, false);

        /*
          BOOST BUTTON
         */

        boostButton = root.findViewById(R.id.boostButton);

        // The button background must be an AnimationDrawable or this cast throws; the 1000 ms
        // enter and exit fades blend its frames before start() runs the animation.
        AnimationDrawable anim = (AnimationDrawable) boostButton.getBackground();
        anim.setEnterFadeDuration(1000);
        anim.setExitFadeDuration(1000);
        anim.start();

        /*
          BOOST BUTTON. TITLE
         */

        boostLabel = root.findViewById(R.id.boostLabel);
        // Left empty until updateView, run from onResume, sets the title of the chosen tool.
        boostLabel.setText("");

        /*
          BOOST BUTTON. BOOST LEVEL INFO
         */

        boostLevelLabel = root.findViewById(R.id.boostLevelLabel);
        boostLevelLabel.setText(getString(R.string.boostButtonLabelUsed, 0));

        /*
          JUNK BUTTON
         */

        root.findViewById(R.id.junkButton).setOnClickListener((View view) ->
        {
            // On Android O and later the permission dialog is only shown; the tool fragment below
            // still opens whether or not the permission is granted.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !Utils.hasStatsPermissions(getContext()))
                Utils.showPermissionsDialog(getContext());

            FragmentWrapper.openFragment(getChildFragmentManager(), Event.MAIN_BUTTON_CLEAN, boostableFragments.get(JUNK_CLEANER_FRAGMENT_TAG).fragment);
        });

        /*
         SPEED BOOSTER BUTTON
         */

        root.findViewById(R.id.boosterButton).setOnClickListener((View view) ->
        {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !Utils.hasStatsPermissions(getContext()))
                Utils.showPermissionsDialog(getContext());

            FragmentWrapper.openFragment(getChildFragmentManager(), Event.MAIN_BUTTON_BOOST, boostableFragments.get(SPEED_BOOSTER_FRAGMENT_TAG).fragment);
        });

        /*
         CPU COOLER BUTTON
         */

        root.findViewById(R.id.coolerButton).setOnClickListener((View view) ->
        {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !Utils.hasStatsPermissions(getContext()))
                Utils.showPermissionsDialog(getContext());

            FragmentWrapper.openFragment(getChildFragmentManager(), Event.MAIN_BUTTON_COOL_DOWN, boostableFragments.get(CPU_COOLER_FRAGMENT_TAG).fragment);
        });

        /*
         BATTERY SAVER BUTTON
         */

        // Battery level info
        batteryLevelLabel = root.findViewById(R.id.batteryButtonLabel);
        batteryLevelLabel.setText("0%");
        // Registered on the application context rather than the fragment, so it must be
        // unregistered on that same context in onDestroyView or the receiver keeps a reference to
        // the destroyed label.
        getContext().getApplicationContext().registerReceiver(batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Saver button
        root.findViewById(R.id.saverButton).setOnClickListener((View view) ->
        {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !Utils.hasStatsPermissions(getContext()))
                Utils.showPermissionsDialog(getContext());

            FragmentWrapper.openFragment(getChildFragmentManager(), Event.MAIN_BUTTON_SAVE_POWER, boostableFragments.get(BATTERY_SAVER_FRAGMENT_TAG).fragment);
        });

        // Notifications cleaner button
        root.findViewById(R.id.cleanerButton).setOnClickListener((View view) ->
        {
            // The first press shows the explanatory banner and stores the flag, so only later
            // presses reach the notification cleaner itself.
            SharedPreferences prefs = getContext().getSharedPreferences("space.cleaner.junk.preferences", Context.MODE_PRIVATE);
            boolean isNotificationBannerDisplayed = prefs.getBoolean(NotificationCleanerBannerFragment.BANNER_STATE_PREFERENCE, false);

            if (!isNotificationBannerDisplayed)
            {
                FragmentWrapper.openFragment(getChildFragmentManager(), new NotificationCleanerBannerFragment());

                // Save flag that markes the banner has been displayed
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(NotificationCleanerBannerFragment.BANNER_STATE_PREFERENCE, true);
                editor.apply();
            }
            else
                FragmentWrapper.openFragment(getChildFragmentManager(), Event.MAIN_BUTTON_CLEAR_NOTIFICATIONS, boostableFragments.get(NOTIFICATIONS_CLEANER_FRAGMENT_TAG).fragment);

        });

        // Duplicated photos button
        root.findViewById(R.id.photosButton).setOnClickListener((View view) ->
            FragmentWrapper.openFragment(getChildFragmentManager(), Event.MAIN_BUTTON_CLEAR_DUPLICATES, boostableFragments.get(DUPLICATED_PHOTOS_FRAGMENT_TAG).fragment));

        /*
         * FAVOURITE TOOLS
         */

        FavouriteToolsAdapter adapter = new FavouriteToolsAdapter();
        // Tools opened from this list use the child fragment manager, like the buttons above.
        adapter.setItems(FavouriteTools.get(getContext(), getChildFragmentManager(), true));

        RecyclerView list = root.findViewById(R.id.favouritesView);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);

        return root;
    }

    /**
     * Perform a local startup action.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // onAttach runs before onCreateView, so the requested tool opens before this fragment's
        // own views exist. Only the notification cleaner reuses the map's registered instance; the
        // other cases build fresh fragments that get no lifecycle listener here, so closing them
        // does not trigger updateView.
        if (startupAction != null)
        {
            FragmentWrapper fragment = null;

            switch (startupAction)
            {
                case OPEN_NOTIFICATION_CLEANER:
                    fragment = boostableFragments.get(NOTIFICATIONS_CLEANER_FRAGMENT_TAG).fragment;
                    break;

                case OPEN_JUNK_CLEANER:
                    fragment = new JunkCleanerFragment();
                    break;

                case OPEN_LARGE_FILES:
                    fragment = new LargeFilesFragment();
                    break;

                case OPEN_DUPLICATED_PHOTOS:
                    fragment = new DuplicatedPhotosFragment();
                    break;

                case OPEN_CPU_COOLER:
                    fragment = new CPUCoolerFragment();
                    break;
            }

            if (fragment != null)
                // Open tool
                FragmentWrapper.openFragment(getChildFragmentManager(), fragment);
        }
    }

    @Override
    public void onFragmentAttached(String tag)
    {

    }

    /**
     * The tag is the map key passed to setLifecycleListener; updateView ignores tags outside the
     * map for the boost button but still refreshes the percentage.
     */
    @Override
    public void onFragmentDetached(String tag, boolean result)
    {
        // update a view when some of applications has done
        updateView(tag);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on each return to the screen, so the boost target and percentage reflect cleaning
        // done elsewhere.
        updateView();
    }

    @Override
    public void onDestroyView()
    {
        getContext().getApplicationContext().unregisterReceiver(batteryLevelReceiver);
        super.onDestroyView();
    }

    //
    // Private
    //

    private void updateView()
    {
        updateView(null);
    }

    private void updateView(@Nullable String fragmentTag)
    {
        // A null tag (from onResume) or a tag from the map re-picks the boost target; the
        // percentage below is recomputed in every case.
        if (fragmentTag == null || boostableFragments.containsKey(fragmentTag))
        {
            // get fragment that has not be run recently and update a boost button title and callback
            final BoostButtonAction fragment = getNextBoostFragment();

            boostLabel.setText(fragment.fragment.getBoostTitle(getContext()));
            // The listener is replaced on each update so it always opens the tool picked now; the
            // MODE_START_IMMEDIATE bundle is what sets this path apart from the plain tool
            // buttons.
            boostButton.setOnClickListener((View view) ->
            {
                Bundle bundle = new Bundle();
                bundle.putString(FragmentWrapper.RUNTIME_MODE, FragmentWrapper.MODE_START_IMMEDIATE);
                FragmentWrapper.openFragment(getChildFragmentManager(), fragment.eventType, fragment.fragment, bundle);
            });
        }

        // update boost level button
        // RAM free share
        final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
        // Free RAM share, truncated, e.g. 1.2 GB available of 3 GB total gives 40.
        final long ram = (long) (100.0 * ((double) memInfo.availMem / memInfo.totalMem));

        // Internal storage free share
        final File internal = Environment.getDataDirectory();
        final StatFs dataStats = new StatFs(internal.getPath());
        // Block size appears in both numerator and denominator and cancels, leaving available
        // blocks over total blocks, e.g. 250 of 1000 blocks gives 0.25, then 25 after the multiply
        // below.
        double internalStorage = ((double) dataStats.getBlockSizeLong() / 100.0 * ((double) dataStats.getAvailableBlocksLong() / 100.0)) / ((double) dataStats.getBlockSizeLong() / 100.0 * ((double) dataStats.getBlockCountLong() / 100.0));
        internalStorage *= 100.0;

        // External storage free share
        final File external = Environment.getExternalStorageDirectory();
        double externalStorage = 0.0;

        // External storage is measured only when mounted and present; otherwise it stays 0.0.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && external.exists())
        {
            final StatFs extStats = new StatFs(external.getPath());
            externalStorage = ((double) extStats.getBlockSizeLong() / 100.0 * ((double) extStats.getAvailableBlocksLong() / 100.0)) / ((double) extStats.getBlockSizeLong() / 100.0 * ((double) extStats.getBlockCountLong() / 100.0));
            externalStorage *= 100.0;
        }

        // A zero external share, either unmounted or mounted with no free space, drops it from the
        // average, e.g. RAM 40, internal 25, external 55 gives 120 / 3 = 40, while RAM 40 and
        // internal 25 alone give 65 / 2 = 32.5.
        int size = externalStorage != 0.0 ? 3 : 2;
        double level = (ram + internalStorage + externalStorage) / size;
        // The value passed to the label is the rounded mean free percentage, so 32.5 becomes 33.
        boostLevelLabel.setText(getString(R.string.boostButtonLabelUsed, Math.round(level)));
    }

    /**
     * Returns the first tool, in map order, whose last cleaning time is earlier than the first
     * tool's, not necessarily the oldest one. Times [100, 200, 50, 10] return the third entry, and
     * if none is earlier the first entry is returned.
     */
    private BoostButtonAction getNextBoostFragment()
    {
        final BoostButtonAction[] fragments = new BoostButtonAction[boostableFragments.size()];
        final BoostButtonAction[] unpriorityFragments = boostableFragments.values().toArray(fragments);

        long time = unpriorityFragments[0].fragment.getLastCleaningTime(getContext());

        // get the first one cleaned earlier than the first fragment
        for (int i = 1; i < unpriorityFragments.length; i++)
        {
            if (unpriorityFragments[i].fragment.getLastCleaningTime(getContext()) < time)
                return unpriorityFragments[i];
        }

        return unpriorityFragments[0];
    }
}
