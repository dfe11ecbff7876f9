/*
 * Parcelable record for one listed item: its icon, texts, package name, an untyped pid, a size
 * breakdown, an optional attached Parcelable and a mutable checked flag. Every convenience
 * constructor funnels into the nine-argument one. They fill in a pid of 0, a zeroed PackageSize,
 * or a size taken from packageSize.getTotalSize(). writeToParcel and the Parcel constructor must
 * handle the fields in the same order. The icon travels as a Bitmap and comes back as a
 * BitmapDrawable built with the system Resources.
 */
package space.cleaner.junk.cleaner.optimizableElements;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.utils.PackageSize;

public final class OptimizableElement implements Parcelable {
    /**
     * Static CREATOR required by Parcelable; it rebuilds elements through the Parcel constructor.
     */
    public static final Creator<OptimizableElement> CREATOR = new Creator<OptimizableElement>() {
        @Override
        public OptimizableElement createFromParcel(Parcel in) {
            return new OptimizableElement(in);
        }

        @Override
        public OptimizableElement[] newArray(int size) {
            return new OptimizableElement[size];
        }
    };
    public final Drawable icon;
    public final String title;
    /**
     * description and isChecked are the only mutable fields; the adapters flip isChecked as the
     * user selects items.
     */
    public String description;
    public final String packageName;
    public final long size;
    /**
     * Typed as Object, so it is parcelled with writeValue/readValue and must be a type
     * Parcel.writeValue accepts.
     */
    public final Object pid;
    public final PackageSize packageSize;
    public final Parcelable object;
    public boolean isChecked;

    public OptimizableElement(Drawable icon, String title, String description, String packageName, long size, boolean isChecked) {
        // pid becomes a boxed 0, and the explicit size is stored alongside a zeroed PackageSize,
        // so size need not equal packageSize.getTotalSize().
        this(icon, title, description, packageName, 0, new PackageSize(0, 0, 0), size, null, isChecked);
    }

    public OptimizableElement(Drawable icon, String title, String description, String packageName, Object pid, long size, boolean isChecked) {
        this(icon, title, description, packageName, pid, new PackageSize(0, 0, 0), size, null, isChecked);
    }

    public OptimizableElement(Drawable icon, String title, String description, String packageName, Object pid, long size, Parcelable object, boolean isChecked) {
        this(icon, title, description, packageName, pid, new PackageSize(0, 0, 0), size, object, isChecked);
    }

    public OptimizableElement(Drawable icon, String title, String description, String packageName, Object pid, PackageSize packageSize, long size, Parcelable object, boolean isChecked) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.packageName = packageName;
        this.pid = pid;
        this.packageSize = packageSize;
        this.size = size;
        this.object = object;
        this.isChecked = isChecked;
    }

    public OptimizableElement(Drawable icon, String title, String description, String packageName, PackageSize packageSize, boolean isChecked) {
        // size is derived from the breakdown, so size always equals packageSize.getTotalSize() for
        // this constructor.
        this(icon, title, description, packageName, 0, packageSize, packageSize.getTotalSize(), null, isChecked);
    }

    public OptimizableElement(Drawable icon, String title, String description, String packageName, Object pid, PackageSize packageSize, boolean isChecked) {
        this(icon, title, description, packageName, pid, packageSize, packageSize.getTotalSize(), null, isChecked);
    }

    public OptimizableElement(Parcel in) {
        // The bitmap may have been written as null; a BitmapDrawable is still created, so icon is
        // non-null after unparceling.
        this.icon = new BitmapDrawable(Resources.getSystem(), (Bitmap) in.readParcelable(getClass().getClassLoader()));
        this.title = in.readString();
        this.description = in.readString();
        this.packageName = in.readString();
        // pid is written with writeValue, so it has to be read back the same way
        this.pid = in.readValue(getClass().getClassLoader());
        this.packageSize = in.readParcelable(getClass().getClassLoader());
        this.size = in.readLong();
        this.object = in.readParcelable(getClass().getClassLoader());
        // Any positive value reads as checked, matching the 1/0 written by writeToParcel.
        this.isChecked = in.readInt() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        BitmapDrawable drawable;
        try {
            // Only BitmapDrawable icons can be carried. Any other drawable type is logged and
            // written as null. A null icon casts fine and is also written as null.
            drawable = (BitmapDrawable) icon;
        } catch (ClassCastException e) {
            Logger.get().writeLog(this, LogLevel.ERROR, e);
            drawable = null;
        }
        dest.writeParcelable(drawable != null ? drawable.getBitmap() : null, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(packageName);
        // The field order from here must mirror the reads in the Parcel constructor exactly.
        dest.writeValue(pid);
        dest.writeParcelable(packageSize, flags);
        dest.writeLong(size);
        dest.writeParcelable(object, flags);
        dest.writeInt(isChecked ? 1 : 0);
    }
}
