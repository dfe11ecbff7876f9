/*
 * Inner adapter for one date group's images in a horizontal row. Each element binds to a
 * thumbnail, a checkbox and a click that opens the image full screen. AsyncImageLoader decodes off
 * the main thread in several steps: it reads the image bounds, picks a power-of-two sample size
 * for the requested Size, rotates by the EXIF orientation, and hands the bitmap to an
 * IAsyncImageLoader callback in onPostExecute. elements is this adapter's own copy, filled by
 * setElements and edited directly by ImagesAdapter through getElements. Checkbox taps write to the
 * element through setChecked, which records the user's choice.
 */
package space.cleaner.junk.cleaner.favouriteTools.whatsappCleaner.imagesGroup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import space.cleaner.junk.cleaner.R;
import space.cleaner.junk.cleaner.logger.LogLevel;
import space.cleaner.junk.cleaner.logger.Logger;
import space.cleaner.junk.cleaner.utils.ScaledImageView;

public class ImagesElementsAdapter extends RecyclerView.Adapter<ImagesElementsAdapter.ImagesElementsViewHolder> {

    /**
     * Target decode bounds for row thumbnails. The sample size keeps the decoded image at least
     * this large in both sides where it can.
     */
    private static final int THUMBNAIL_WIDTH = 100;
    private static final int THUMBNAIL_HEIGHT = 100;
    /**
     * Target decode bounds for the full-screen view.
     */
    private static final int FULL_SIZED_IMAGE_WIDTH = 2048;
    private static final int FULL_SIZED_IMAGE_HEIGHT = 2048;
    private final Context context;
    private final List<ImagesElement> elements = new ArrayList<>();

    ImagesElementsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the given list instead of keeping it, so later edits to the source list do not show
     * up here.
     */
    void setElements(List<ImagesElement> elements) {
        this.elements.clear();
        this.elements.addAll(elements);
        notifyDataSetChanged();
    }

    List<ImagesElement> getElements() {
        return elements;
    }

    @NonNull
    @Override
    public ImagesElementsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View myView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.whatsapp_cleaner_image_view, parent, false);
        return new ImagesElementsViewHolder(myView);
    }

    @Override
    public void onViewRecycled(@NonNull ImagesElementsViewHolder holder) {
        super.onViewRecycled(holder);
        // Drops the bitmap so a recycled view does not keep showing the old image.
        holder.thumbnailView.setImageBitmap(null);
    }

    @Override
    public void onBindViewHolder(@NonNull final ImagesElementsViewHolder elementsViewHolder, int position) {
        ImagesElement element = elements.get(elementsViewHolder.getAdapterPosition());
        // The async load is not cancelled on rebind; a late result for an element the holder no
        // longer shows is dropped.
        elementsViewHolder.thumbnailView.setTag(element);
        new AsyncImageLoader(bitmap -> {
            if (elementsViewHolder.thumbnailView.getTag() == element)
                elementsViewHolder.thumbnailView.setImageBitmap(bitmap);
        }, element, new Size(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT)).execute();
        // Every click starts a new full-size decode, then shows the result in a full-screen
        // dialog.
        elementsViewHolder.thumbnailView.setOnClickListener(v -> new AsyncImageLoader(bitmap -> {
            Dialog nagDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ScaledImageView imageView = new ScaledImageView(context);
            imageView.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            imageView.setImageBitmap(bitmap);
            nagDialog.setContentView(imageView);
            nagDialog.show();
        }, element, new Size(FULL_SIZED_IMAGE_WIDTH, FULL_SIZED_IMAGE_HEIGHT)).execute());
        // The old listener is cleared before the box takes this element's state.
        elementsViewHolder.checkerView.setOnCheckedChangeListener(null);
        // Because the listener is cleared, setting the box here never calls element.setChecked, so
        // binding is not counted as a user choice.
        elementsViewHolder.checkerView.setChecked(element.isChecked());
        elementsViewHolder.checkerView.setOnCheckedChangeListener((buttonView, isChecked) -> element.setChecked(isChecked));
    }

    @Override
    public void onBindViewHolder(@NonNull ImagesElementsViewHolder holder, int position, @NonNull List<Object> payloads) {
        ImagesElement element = elements.get(holder.getAdapterPosition());
        // With the selection payload the box is set from the element. The super call then runs the
        // full bind above as well.
        if (payloads.contains(ImagesAdapter.SELECTION_CHANGED_PAYLOAD)) {
            holder.checkerView.setChecked(element.isChecked());
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    static class AsyncImageLoader extends AsyncTask<Void, Void, Bitmap> {

        private final IAsyncImageLoader listener;
        private final ImagesElement element;
        private final Size size;

        AsyncImageLoader(IAsyncImageLoader imageRotationListener, ImagesElement element, Size size) {
            this.listener = imageRotationListener;
            this.element = element;
            this.size = size;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel and no alpha, halving memory against ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(element.path, options);
            options.inSampleSize = calculateInSampleSize(options, size.width, size.height);
            options.inJustDecodeBounds = false;
            int rotate = 0;
            // Only the three plain rotations are applied. Any other orientation, including
            // mirrored ones, and any read failure leave the image unrotated.
            try {
                ExifInterface exif = new ExifInterface(element.path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotate = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotate = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotate = 90;
                        break;
                }
            } catch (IOException exception) {
                Logger.get().writeLog(this, LogLevel.ERROR, exception);
            }
            // decodeFile returns null for an unreadable file. rotateImage passes null through, so
            // the callback can receive null.
            return rotateImage(BitmapFactory.decodeFile(element.path, options), rotate);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // AsyncTask runs this on the main thread, so the callback may touch views.
            listener.onExecutionComplete(bitmap);
        }

        /**
         * Doubles the factor while both halved sides still reach the target. Example: 4000x3000
         * with a 100x100 target goes 1, 2, 4, 8, 16 and stops when 1500/16 = 93 falls below 100,
         * giving 16, a 250x187 decode. An image no larger than the target in both sides, or one
         * whose bounds failed to decode, keeps 1.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }

        /**
         * Rotates about the centre with filtering into a new bitmap. A null bitmap or zero degrees
         * returns the input unchanged.
         */
        private Bitmap rotateImage(Bitmap bitmap, int degree) {
            if (bitmap != null) {
                if (degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }
            return bitmap;
        }
    }

    /**
     * Receives the decoded, rotated bitmap, or null, on the main thread.
     */
    interface IAsyncImageLoader {
        void onExecutionComplete(Bitmap image);
    }

    /**
     * Requested decode bounds in pixels.
     */
    static class Size {
        int width;
        int height;

        Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Holds one image cell: the thumbnail and its selection checkbox.
     */
    class ImagesElementsViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnailView;
        CheckBox checkerView;

        ImagesElementsViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.elementThumbnail);
            checkerView = itemView.findViewById(R.id.elementChecker);
        }
    }
}
