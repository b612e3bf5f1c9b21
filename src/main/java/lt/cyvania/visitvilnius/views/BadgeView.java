/*
 * A compound badge that inflates its layout into itself and keeps references to a price label, a
 * title label and a background container. setPrice shows a caller-formatted string, and
 * setBadgeType picks one of two looks, each pairing a background drawable with a title string.
 */
package lt.cyvania.visitvilnius.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;

public class BadgeView extends LinearLayout {

    private TextView price;
    private TextView title;
    private LinearLayout container;
    /**
     * TYPE_TOP and TYPE_BOTTOM are the only values setBadgeType accepts.
     */
    public static final int TYPE_TOP = 1;
    public static final int TYPE_BOTTOM = 2;


    public BadgeView(Context context) {
        super(context);
        init(context);

    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor ends here; View.inflate with this as root attaches the layout and returns
     * this view, so the lookups search its new children.
     */
    private void init(Context context) {
        View v = View.inflate(context, R.layout.linear_layout_badge, this);

        this.price = (TextView) v.findViewById(R.id.textView_badge_price);
        this.title = (TextView) v.findViewById(R.id.textView_badge_title);

        this.container = (LinearLayout) v.findViewById(R.id.linear_layout_badge_container);

        AppFont.setCustomFont(v, getResources().getAssets());
    }

    /**
     * The text is shown exactly as given, so callers format it, for example "12 Lt".
     */
    public void setPrice(String price){
        this.price.setText(price);
    }

    public void setBadgeType(int type){
        switch (type){
            case TYPE_TOP:
                container.setBackgroundResource(R.drawable.badge_red);
                title.setText(R.string.badge_price_only);
                break;
            case TYPE_BOTTOM:
                container.setBackgroundResource(R.drawable.badge_green);
                title.setText(R.string.badge_price_sum);
                break;
            // Any other value, such as 0, throws instead of leaving the badge unstyled.
            default:
                throw new UnsupportedOperationException("Unsuported type:"+type);
        }

    }
}
