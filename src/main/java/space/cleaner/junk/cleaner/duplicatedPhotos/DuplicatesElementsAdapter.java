/*
 * Shows duplicate-photo elements in a RecyclerView, each row with a thumbnail and a checkbox tied
 * to the element's checked flag. Thumbnails and the full-screen preview opened by a tap are
 * decoded off the main thread by AsyncImageLoader. The loader shrinks the image by a power of two
 * toward a target Size and rotates it by its EXIF orientation, then passes the bitmap to a
 * callback on the main thread. The adapter keeps its own list, replaced through setElements, and
 * the checkboxes write straight into those elements, so getElements shows the user's selection.
 */
package space.cleaner.junk.cleaner.duplicatedPhotos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.utils.ScaledImageView;

public class DuplicatesElementsAdapter
        extends RecyclerView.Adapter<DuplicatesElementsAdapter.DuplicatesElementsViewHolder> {
    /**
     * Target bounds for the thumbnail decode; a larger source is shrunk but stays at least this
     * big in each dimension.
     */
    private static final int THUMBNAIL_WIDTH = 100;
    private static final int THUMBNAIL_HEIGHT = 100;
    /**
     * Bounds for the full-screen preview; a 4000x3000 photo is decoded at full size because half
     * its height is under 2048.
     */
    private static final int FULL_SIZED_IMAGE_WIDTH = 2048;
    private static final int FULL_SIZED_IMAGE_HEIGHT = 2048;

    /**
     * Holds the adapter's own copy of the list; getElements returns this same list, not a copy, so
     * callers see checked flags set by the checkboxes.
     */
    private final List<DuplicatesElement> elements = new ArrayList<>();
    private final Context context;

    DuplicatesElementsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the entries, so later changes to the caller's list don't reach the adapter; every row
     * is then redrawn.
     */
    void setElements(List<DuplicatesElement> list) {
        elements.clear();
        elements.addAll(list);
        notifyDataSetChanged();
    }

    List<DuplicatesElement> getElements() {
        return elements;
    }

    @NonNull
    @Override
    public DuplicatesElementsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.duplicated_photos_element_view, viewGroup, false);
        return new DuplicatesElementsViewHolder(v);
    }

    /**
     * Clears the old image so a reused row doesn't show the previous element's picture while its
     * new load runs.
     */
    @Override
    public void onViewRecycled(@NonNull DuplicatesElementsViewHolder holder) {
        super.onViewRecycled(holder);
        holder.thumbnailView.setImageBitmap(null);
    }

    @Override
    public void onBindViewHolder(@NonNull DuplicatesElementsViewHolder holder, int position) {

        // Reads the element by the holder's current adapter position, not by the position
        // argument.
        DuplicatesElement element = elements.get(holder.getAdapterPosition());

        // A load that finishes after the holder was rebound to another element is dropped.
        holder.thumbnailView.setTag(element);
        new AsyncImageLoader(bmp -> {
            if (holder.thumbnailView.getTag() == element)
                holder.thumbnailView.setImageBitmap(bmp);
        }, element, new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT))
                .execute();

        // Each tap starts a fresh full-size decode, and the dialog appears only when it finishes;
        // if the file can't be decoded the image view gets a null bitmap.
        holder.thumbnailView.setOnClickListener(view -> {
            new AsyncImageLoader(bmp -> {
                Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                ScaledImageView iv = new ScaledImageView(context);
                iv.setLayoutParams(new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
                iv.setImageBitmap(bmp);
                dialog.setContentView(iv);
                dialog.show();
            }, element, new Size(FULL_SIZED_IMAGE_WIDTH, FULL_SIZED_IMAGE_HEIGHT))
                    .execute();
        });

        // The previous element's listener is removed before the box takes this element's state.
        holder.checkerView.setOnCheckedChangeListener(null);
        holder.checkerView.setChecked(element.isChecked());
        // The listener writes the new state into the element itself, which is what getElements
        // later exposes.
        holder.checkerView.setOnCheckedChangeListener((buttonView, isChecked) -> element.setChecked(isChecked));
    }

    /**
     * Refreshes only the checkbox when the selection payload is present; super then hands off to
     * the two-argument onBindViewHolder, so a full bind, with a new thumbnail load, follows
     * anyway.
     */
    @Override
    public void onBindViewHolder(@NonNull DuplicatesElementsViewHolder holder, int position, @NonNull List<Object> payloads) {
        DuplicatesElement element = elements.get(holder.getAdapterPosition());

        if (payloads.contains(DuplicatesAdapter.SELECTION_CHANGED_PAYLOAD)) {
            holder.checkerView.setChecked(element.isChecked());
        }

        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    class DuplicatesElementsViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        CheckBox checkerView;

        DuplicatesElementsViewHolder(@NonNull View v) {
            super(v);

            thumbnailView = v.findViewById(R.id.elementThumbnail);
            checkerView = v.findViewById(R.id.elementChecker);
        }
    }

    /**
     * Decodes element.path in the background: a bounds-only pass, a sample-size choice, an EXIF
     * orientation read, the real decode, then an optional rotation.
     */
    static class AsyncImageLoader extends AsyncTask<Void, Void, Bitmap> {
        private final IAsyncImageLoader listener;
        private final DuplicatesElement element;

        private final Size size;

        AsyncImageLoader(IAsyncImageLoader listener, DuplicatesElement element, Size size) {
            this.listener = listener;
            this.element = element;
            this.size = size;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel instead of four, which halves bitmap memory and
            // drops alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // With this flag set, decodeFile fills only outWidth and outHeight and allocates no
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(element.path, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, size.width, size.height);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // Stays 0, meaning no rotation, when the tag is missing, is any value other than the
            // three rotations, or the file can't be read.
            int orientation = 0;
            try {
                ExifInterface ei = new ExifInterface(element.path);
                int orientationAttribute = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

                switch (orientationAttribute) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        orientation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        orientation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        orientation = 270;
                        break;
                }
            } catch (IOException e) {
                // A failed EXIF read is only logged, and the image is still decoded without
                // rotation.
                Logger.get().writeLog(this, LogLevel.ERROR, e);
            }

            // Can return null if the file isn't a decodable image; null then goes straight to the
            // listener.
            Bitmap bmp = BitmapFactory.decodeFile(element.path, options);

            if (bmp != null && orientation != 0) {
                Matrix matrix = new Matrix();
                // Rotating about the centre with filtering on; createBitmap sizes the result to
                // the rotated bounds, so 90 and 270 swap width and height.
                matrix.postRotate(orientation, bmp.getWidth() / 2f, bmp.getHeight() / 2f);

                return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            } else {
                return bmp;
            }
        }

        /**
         * Runs on the main thread, so the callbacks may touch views.
         */
        @Override
        protected void onPostExecute(Bitmap bmp) {
            listener.onExecutionComplete(bmp);
        }

        /**
         * Doubles the factor while both halved dimensions still reach the target, e.g. 4000x3000
         * toward 100x100: 1500 and 2000 pass at 1, 2, 4, 8 and at 16 gives 93, so the result is 16
         * and roughly 250x187; sources within bounds get 1.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                int halfHeight = height / 2;
                int halfWidth = width / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight
                        && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }
    }

    /**
     * Receives the decoded bitmap, or null, on the main thread.
     */
    interface IAsyncImageLoader {
        void onExecutionComplete(Bitmap bmp);
    }

    /**
     * Mutable pair of target decode dimensions.
     */
    static class Size {
        int width;
        int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
