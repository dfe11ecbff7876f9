/*
 * Snapshot of one status-bar notification: post time, package, tag, key, display text,
 * notification ID and whether the user can clear it. The listener builds it from a
 * StatusBarNotification. CleanerNotification stores it as JSON with Gson and reads it back through
 * getFromJSON, and the Parcelable side lets it travel in a Parcel.
 */
package space.cleaner.junk.cleaner.notificationCleaner;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.google.gson.Gson;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class Notification implements Parcelable {

    final long postTime;
    final String packageName;
    final String tag;
    final String key;
    final String data;
    final int uid;
    final boolean isCancellable;

    Notification(StatusBarNotification statusBarNotification) {
        this.postTime = statusBarNotification.getPostTime();
        this.packageName = statusBarNotification.getPackageName();
        this.tag = statusBarNotification.getTag();
        // getKey exists only from API 20, so key stays null below that level.
        this.key = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? statusBarNotification.getKey() : null;

        // The text falls back from EXTRA_TEXT to EXTRA_SUB_TEXT to EXTRA_SUMMARY_TEXT, taking the
        // first one that is not empty, styled texts included. It can still end up null when all
        // three are missing. Below KITKAT there are no extras, so the text is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String text = Objects.toString(statusBarNotification.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT), null);

            if (text == null || text.equals("")) {
                text = Objects.toString(statusBarNotification.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_SUB_TEXT), null);
            }

            if (text == null || text.equals("")) {
                text = Objects.toString(statusBarNotification.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_SUMMARY_TEXT), null);
            }

            this.data = text;
        } else {
            this.data = "";
        }

        // uid holds the notification's own ID from getId, not an app or user ID.
        this.uid = statusBarNotification.getId();
        // Cancellable only when the notification is not ongoing and is also clearable.
        this.isCancellable = !statusBarNotification.isOngoing() && statusBarNotification.isClearable();
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them: one long, four strings,
     * then two ints.
     */
    public Notification(Parcel parcel) {
        postTime = parcel.readLong();
        packageName = parcel.readString();
        tag = parcel.readString();
        key = parcel.readString();
        data = parcel.readString();
        uid = parcel.readInt();
        // The flag is written as 1 or 0, so any positive value reads as true.
        isCancellable = parcel.readInt() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(postTime);
        dest.writeString(packageName);
        dest.writeString(tag);
        dest.writeString(key);
        dest.writeString(data);
        dest.writeInt(uid);
        dest.writeInt(isCancellable ? 1 : 0);
    }

    public static final Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    @Nullable
    public static Notification getFromJSON(String notificationJSON) {
        return new Gson().fromJson(notificationJSON, Notification.class);
    }
}
