/*
 * Static helpers for a cleaner UI: byte-count formatting, dp/pixel conversion, a usage-access
 * permission check and prompt, file-type icons chosen from the MIME type, and lists of
 * OptimizableElement for installed and running apps. getInstalledApps and getRunningApps both skip
 * system apps and the package named by Application.packageName, and both get icons through
 * getPackageLogo. Each reads sizes from a different platform API depending on the SDK level.
 * Failures in the app queries and in bitmap or icon loading are written to Logger and do not
 * propagate, so callers get zero sizes, skipped entries or null drawables instead of exceptions.
 */
package space.cleaner.junk.cleaner.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;

import space.cleaner.junk.cleaner.Application;
import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.optimizableElements.OptimizableElement;

public class Utils {

    @NotNull
    public static HumanReadableSize convertHumanReadableBytes(long sizeInBytes) {
        String suffix = "B";
        double size = (double) sizeInBytes;
        int index = 0;

        // The test is strict, so exactly 1024 bytes stays at index 0 and is reported as 1024.0
        // "B".
        while (size > 1024.0D) {
            size = size / 1024D;
            ++index;
        }

        if (index == 1) {
            suffix = "KB";
        } else if (index == 2) {
            suffix = "MB";
        } else if (index == 3) {
            suffix = "GB";
        }

        return new HumanReadableSize(size, suffix);
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the Android baseline density, so the factor is densityDpi/160; on a 480 dpi
        // screen 10dp becomes 30px. The 160f literal keeps the division in floating point.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: on a 480 dpi screen 30px becomes 10dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean hasStatsPermissions(Context context) {
        AppOpsManager appOps = (AppOpsManager)
                context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        // When the app-op is in its default mode the decision falls back to the
        // PACKAGE_USAGE_STATS permission check; any other mode counts as granted only if it is
        // MODE_ALLOWED, so ignored or errored modes return false.
        boolean granted = mode == AppOpsManager.MODE_DEFAULT ?
                (context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                        == PackageManager.PERMISSION_GRANTED):
                (mode == AppOpsManager.MODE_ALLOWED);

        return granted;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void showPermissionsDialog(final Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // The positive button opens the system usage-access settings screen where the user can
        // grant access; the negative button has no listener and only closes the dialog.
        dialogBuilder.setTitle(R.string.usageAccessPermissionsRequestTitle)
                .setMessage(R.string.usageAccessPermissionsRequestMessage)
                .setPositiveButton(R.string.usageAccessPermissionsRequestPositiveButton, (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)))
                .setNegativeButton(R.string.usageAccessPermissionsRequestNegativeButton, null);

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Nullable
    public static String getFileMimeType(File file) {
        String type = null;
        // The file is turned into a file URI string because getFileExtensionFromUrl works on URL
        // text.
        Uri uri = Uri.fromFile(file);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (extension != null) {
            // Returns null when the extension has no known MIME mapping, which getFileIcon treats
            // as an unknown type.
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Picks an icon from the MIME type's primary and sub parts; for example "application/zip"
     * gives the archive icon, "application/pdf" the document icon, and a type with an unmatched
     * primary part, no slash, or no MIME type at all gives the unknown icon.
     */
    public static Drawable getFileIcon(Context context, File file) {
        String mimeType = getFileMimeType(file);
        String primary = null;
        String sub = null;

        if (mimeType != null) {
            String[] splits = mimeType.split("/");

            if (splits.length > 1) {
                primary = splits[0];
                sub = splits[1];
            }

            if (primary != null && sub != null) {
                switch (primary) {
                    case "text":
                        return context.getResources().getDrawable(R.drawable.text_file_type_icon);
                    case "application":
                        // Every branch of this inner switch returns, so control never falls
                        // through into the "video" case.
                        switch (sub) {
                            case "zip":
                            case "gzip":
                            case "x-rar-compressed":
                                return context.getResources().getDrawable(R.drawable.archieve_file_type_icon);
                            case "vnd.android.package-archive":
                            case "vnd.android.package":
                                return context.getResources().getDrawable(R.drawable.application_file_type_icon);
                            default:
                                return context.getResources().getDrawable(R.drawable.document_file_type_icon);
                        }
                    case "video":
                        return context.getResources().getDrawable(R.drawable.video_file_type_icon);
                    case "image":
                        return context.getResources().getDrawable(R.drawable.image_file_type_icon);
                    case "audio":
                        return context.getResources().getDrawable(R.drawable.music_file_type_icon);
                }
            }
        }

        return context.getResources().getDrawable(R.drawable.unknown_file_type_icon);
    }

    private static boolean isAppSystem(ApplicationInfo applicaionInfo) {
        // True when the system-image flag bit is set in the application's flags.
        return (applicaionInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static boolean isAppStopped(ApplicationInfo applicaionInfo) {
        // True when the stopped-state flag bit is set in the application's flags.
        return (applicaionInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    /**
     * Builds one element per installed non-system app other than this one, each with icon, label,
     * description and storage sizes queried one package at a time.
     */
    public static List<OptimizableElement> getInstalledApps(Context context) {
        List<OptimizableElement> installedApps = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo application : applications) {
            if (isAppSystem(application) || application.packageName.equals(Application.packageName)) continue;

            // Starts at zeros so an app whose size query fails is still listed, just with empty
            // sizes.
            PackageSize packageSize = new PackageSize(0L, 0L, 0L);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                try {
                    // Up to Android 8.0: hidden getPackageSizeInfo via reflection
                    Semaphore dataWaiting = new Semaphore(0);
                    Method getPackageSizeInfo = packageManager.getClass().getMethod(
                            "getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    getPackageSizeInfo.invoke(packageManager, application.packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
                            packageSize.set(pStats);
                            dataWaiting.release();
                        }
                    });
                    // Blocks the calling thread until onGetStatsCompleted releases the permit,
                    // which makes the query synchronous so packageSize is filled before the
                    // element is built.
                    dataWaiting.acquire();
                } catch (Exception e) {
                    Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
                }
            } else {
                // Later versions: StorageStatsManager
                StorageStatsManager storageStatsManager =
                        (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                try {
                    // Queries the default internal volume for the current user; this call needs
                    // usage access (see hasStatsPermissions), and any exception leaves the zero
                    // sizes in place.
                    packageSize.set(storageStatsManager.queryStatsForPackage(
                            StorageManager.UUID_DEFAULT, application.packageName, Process.myUserHandle()));
                } catch (Exception e) {
                    Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
                }
            }

            // Objects.toString with a null default keeps a missing description as null instead of
            // the text "null".
            installedApps.add(
                    new OptimizableElement(
                            getPackageLogo(packageManager, application),
                            application.loadLabel(packageManager).toString(),
                            Objects.toString(application.loadDescription(packageManager), null),
                            application.packageName,
                            packageSize,
                            true));
        }

        return installedApps;
    }

    /**
     * Collects apps considered running; below API 22 it reads live processes and their memory,
     * from API 22 on it lists installed apps that are not in the stopped state.
     */
    public static List<OptimizableElement> getRunningApps(Context context) {
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);

        PackageManager packageManager = context.getPackageManager();
        List<OptimizableElement> runningApps = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<ActivityManager.RunningAppProcessInfo> runningApplications = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningApplication : runningApplications) {
                // Maps the process uid back to a package name so the application info and system
                // flag can be read.
                String packageName = packageManager.getNameForUid(runningApplication.uid);
                ApplicationInfo applicationInfo;
                try {
                    applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
                    // A process whose package cannot be resolved is logged and left out of the
                    // list.
                    continue;
                }

                if (isAppSystem(applicationInfo) || packageName.equals(Application.packageName)) continue;

                // Gets single process memory usage
                int pid = runningApplication.pid;
                // getProcessMemoryInfo reports memory for the given pids; getTotalPss gives
                // proportional set size in kilobytes.
                Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{pid});

                long size = 0;
                if (memoryInfo.length > 0) {
                    size = memoryInfo[0].getTotalPss();
                }

                // Processes reporting zero memory are not added, and this branch passes the pid
                // into the element.
                if (size > 0) {
                    runningApps.add(
                            new OptimizableElement(
                                    getPackageLogo(packageManager, applicationInfo),
                                    applicationInfo.loadLabel(packageManager).toString(),
                                    "",
                                    applicationInfo.packageName,
                                    pid,
                                    size,
                                    true)
                    );
                }
            }
        } else {
            // Non-stopped apps, sized by their APK file
            List<ApplicationInfo> applications = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo application : applications) {
                if (isAppStopped(application) || isAppSystem(application) || application.packageName.equals(Application.packageName)) continue;

                // Size here is the length of the app's public APK file; a missing file has length
                // 0 and is then skipped by the check below.
                File file = new File(application.publicSourceDir);
                long size = file.length();

                if (size > 0) {
                    runningApps.add(
                            new OptimizableElement(
                                    getPackageLogo(packageManager, application),
                                    application.loadLabel(packageManager).toString(),
                                    "",
                                    application.packageName,
                                    size,
                                    true)
                    );
                }
            }
        }

        return runningApps;
    }

    /**
     * Renders the drawable into a new ARGB_8888 bitmap at its intrinsic width and height; returns
     * null if allocation runs out of memory.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        try {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds are set to the canvas size so the drawable fills the whole bitmap rather than
            // drawing at whatever bounds it had.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Loads the application icon; an OutOfMemoryError is logged and null is returned, and callers
     * pass that null straight into OptimizableElement.
     */
    public static Drawable getPackageLogo(PackageManager packageManager, ApplicationInfo applicaionInfo) {
        Drawable logo = null;
        try {
            logo = applicaionInfo.loadIcon(packageManager);
        } catch (OutOfMemoryError e) {
            Logger.get().writeLog(Utils.class, LogLevel.ERROR, e);
        }

        return logo;
    }
}
