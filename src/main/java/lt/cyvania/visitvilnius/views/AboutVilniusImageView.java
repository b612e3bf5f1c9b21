package lt.cyvania.visitvilnius.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A photo page of the about screen: the drawable cropped to fill the page.
 */
public class AboutVilniusImageView extends ImageView {

    public AboutVilniusImageView(Context context, Drawable drawable) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
        setImageDrawable(drawable);
    }
}
