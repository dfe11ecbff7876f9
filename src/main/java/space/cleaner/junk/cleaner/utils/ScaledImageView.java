package space.cleaner.junk.cleaner.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

/**
 * Full-size image preview: the image is scaled to fit the view, keeping its proportions.
 */
public class ScaledImageView extends AppCompatImageView {

    public ScaledImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        // Lets a wrap_content view shrink to the image's proportions.
        setAdjustViewBounds(true);
    }
}
