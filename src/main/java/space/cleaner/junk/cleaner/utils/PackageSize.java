/*
 * Holds an app's storage split into code, user data and cache bytes. The values come from
 * PackageStats or, from API 26, StorageStats, and the object is passed between components as a
 * Parcelable. Both set overloads overwrite all three fields, and getTotalSize adds them. The
 * Parcel constructor reads the three longs in the same order that writeToParcel writes them:
 * appSize, userDataSize, cacheSize. Changing one order without the other mixes up the fields.
 */
package space.cleaner.junk.cleaner.utils;

import android.app.usage.StorageStats;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;

public class PackageSize implements Parcelable {
    public long appSize;
    public long userDataSize;
    public long cacheSize;

    /**
     * createFromParcel rebuilds an instance through the Parcel constructor, and newArray returns
     * an array of the given length with every slot null.
     */
    public static final Creator<PackageSize> CREATOR = new Creator<PackageSize>() {
        @Override
        public PackageSize createFromParcel(Parcel parcel) {
            return new PackageSize(parcel);
        }

        @Override
        public PackageSize[] newArray(int parcelSize) {
            return new PackageSize[parcelSize];
        }
    };

    public PackageSize(long appSize, long userDataSize, long cacheSize) {
        this.appSize = appSize;
        this.userDataSize = userDataSize;
        this.cacheSize = cacheSize;
    }

    public PackageSize(Parcel parcel) {
        this.appSize = parcel.readLong();
        this.userDataSize = parcel.readLong();
        this.cacheSize = parcel.readLong();
    }

    public void set(PackageStats packageStats) {
        // Each part adds internal and external bytes; for example, 40 MB of code plus 10 MB of
        // external code gives an appSize of 50 MB.
        this.appSize = packageStats.codeSize + packageStats. externalCodeSize;
        this.userDataSize = packageStats.dataSize + packageStats.externalDataSize;
        this.cacheSize = packageStats. cacheSize + packageStats.externalCacheSize;
    }

    /**
     * StorageStats exists only from API 26, so callers on older devices must use the PackageStats
     * overload. Its data bytes include the cache, which is taken out of the user data part.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void set(StorageStats storageStats) {
        this.appSize = storageStats.getAppBytes();
        this.userDataSize = storageStats.getDataBytes() - storageStats.getCacheBytes();
        this.cacheSize = storageStats.getCacheBytes();
    }

    public long getTotalSize() {
        // A plain long sum; for example, 50 + 20 + 5 MB gives 75 MB.
        return this.appSize + this.userDataSize + this.cacheSize;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.appSize);
        parcel.writeLong(this.userDataSize);
        parcel.writeLong(this.cacheSize);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only three longs and no file descriptors.
        return 0;
    }
}
