/*
 * Shows the installed apps as a checkable list and saves the checked ones as the set of protected
 * apps. A scan clears the adapter before its executor adds every app from Utils.getInstalledApps,
 * and each check change relabels the button with the adapter's checked count. The protect button
 * rewrites a private preferences file with one key per chosen package name and then restarts
 * AppLockerService, which reads that same file by the name in PROTECTED_PACKAGES.
 */
package space.cleaner.junk.cleaner.favouriteTools.appLocker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.admob.ADMobID;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentExecutor;
import space.cleaner.junk.cleaner.fragmentWrapper.FragmentWrapper;
import space.cleaner.junk.cleaner.optimizableElements.IOptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableLinearElementsAdapter;
import space.cleaner.junk.cleaner.utils.Utils;

/**
 * Passes itself to the adapter as the listener, so the adapter's check callbacks land in the
 * methods below.
 */
public class AppLockerFragment extends FragmentWrapper<OptimizableLinearElementsAdapter> implements IOptimizableElement {


    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        final View fragmentLayout = layoutInflater.inflate(R.layout.app_locker_fragment_view, viewGroup, false);

        final View backButton = fragmentLayout.findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> popBack());

        //Setting elements list
        elementsAdapter = new OptimizableLinearElementsAdapter(this, Arrays.asList(OptimizableLinearElementsAdapter.FLAG_HIDE_DESCRIPTION, OptimizableLinearElementsAdapter.FLAG_HIDE_SIZE));
        // Both fields point at the same RecyclerView.
        elementsView = elementsList = fragmentLayout.findViewById(R.id.elementsList);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(AppCompatResources.getDrawable(getContext(), R.drawable.gradient_separator));
        elementsList.setLayoutManager(new LinearLayoutManager(getContext()));
        elementsList.addItemDecoration(itemDecoration);
        elementsList.setAdapter(elementsAdapter);
        elementsEmptyView = fragmentLayout.findViewById(R.id.elementsEmptyView);
        loadingView = fragmentLayout.findViewById(R.id.loadingView);
        cleanButton = fragmentLayout.findViewById(R.id.protectButton);

        cleanButton.setOnClickListener(v -> clean());
        // The label starts at a count of 0 because nothing is checked before the first scan fills
        // the list.
        cleanButton.setText(getString(R.string.appLockerButtonText, 0));
        scan();
        onLoaded();
        return fragmentLayout;
    }

    @NotNull
    @Override
    protected ADMobID adMobUnitID() {
        return ADMobID.APP_LOCKER;
    }

    @Nullable
    @Override
    public String getBoostTitle(Context context) {
        return null;
    }

    @Override
    protected void onRuntimeModeSet(String runtimeMode) {
    }


    @Override
    public void onElementClicked(OptimizableElement element) {
    }

    @Override
    public void onElementCheckedStateChanged(OptimizableElement element, boolean isChecked) {
        // The label reads the adapter's current checked count instead of counting the callbacks,
        // so it stays right whichever way the box changed.
        runOnUiThread(()->{
            cleanButton.setText(getString(R.string.appLockerButtonText, elementsAdapter.getCheckedItemsCount()));
        });
    }

    @Override
    public void onElementRemoved(OptimizableElement element) {
    }

    @Override
    public void onElementAdded(OptimizableElement element) {
    }

    @Override
    protected void scan() {
        scanningExecutor = new FragmentExecutor() {
            @Override
            public void onPreExecute() {
                // Runs before onExecute, so a repeated scan starts from an empty list and adds no
                // duplicate rows.
                elementsAdapter.clear();
            }

            @Override
            public void onExecute() {
                elementsAdapter.addAll(Utils.getInstalledApps(getContext()));
            }
        };
        startScanning();
    }

    /**
     * Name of the preferences file that the fragment writes and AppLockerService reads;
     * package-private so the service can reach it.
     */
    static final String PROTECTED_PACKAGES = "space.cleaner.app_locker.protected_elements";
    @Override
    protected void clean() {
       cleaningExecutor = new FragmentExecutor() {
           @Override
           public void onExecute() {
               final SharedPreferences.Editor editor = getContext().getSharedPreferences(PROTECTED_PACKAGES, Context.MODE_PRIVATE).edit();
               // Clearing first drops packages unchecked since the last save, so the file holds
               // only the current selection.
               editor.clear();
               for(final OptimizableElement element: elementsAdapter.getSelectedElements()) {
                   // Only the key matters; the service tests it with contains and never reads the
                   // true value.
                   editor.putBoolean(element.packageName, true);
                   // On interruption the loop stops early but the edits are still applied, so only
                   // the packages written so far stay protected.
                   if(isInterrupted()) {
                       break;
                   }
               }
               // apply updates the in-memory preferences at once and writes to disk in the
               // background, so the restarted service already sees the new set.
               editor.apply();
               final Intent lockerServiceIntent = new Intent(getContext(), AppLockerService.class);
               // Stopping before starting makes the service run onDestroy, which shuts its
               // executor down, so the next onStartCommand creates a fresh poller.
               getContext().stopService(lockerServiceIntent);
               getContext().startService(lockerServiceIntent);
           }

           @Override
           public void onPreExecute() {

           }
       }; startCleaning();
    }
}
