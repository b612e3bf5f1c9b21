/*
 * One coupon row: the layout is inflated into this view with a list selector background. setData
 * fills the place title, discount text and discount amount, then asks the given ImageLoader for
 * the place image sized to the list image width, with a small placeholder.
 */
package lt.cyvania.visitvilnius.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.images.ImageLoader;
import lt.cyvania.visitvilnius.model.Coupon;

public class CouponView extends RelativeLayout {
    private TextView title;

    private TextView discountText;
    private TextView discountAmmount;
    private ImageView imgPlace;
    private View view;

    public CouponView(Context context) {
        super(context);
        init(context);
    }

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CouponView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as root returns this view, so the selector background covers the
        // whole row.
        this.view = View.inflate(context, R.layout.relative_layout_coupons, this);
        this.view.setBackgroundResource(R.drawable.list_bg_selector);
        this.imgPlace = (ImageView) findViewById(R.id.imageView_place);
        this.title = (TextView) findViewById(R.id.textView_title);
        this.discountText = (TextView) findViewById(R.id.textView_discount_details);
        this.discountAmmount = (TextView) findViewById(R.id.textView_discount_ammount);

        AppFont.setCustomFont(view, getResources().getAssets());
    }

    public void setData(Coupon coupon, ImageLoader loader) {
        this.title.setText(coupon.placeTitle);
        this.discountText.setText(coupon.discountText);
        this.discountAmmount.setText(coupon.discountAmmount);

        // getDimension returns pixels as a float; the cast drops the fraction, so 96.6 becomes 96.
        int loadWidth =(int) getResources().getDimension(R.dimen.list_image_width);

        // Only the width comes from resources; the height argument is passed as -1.
        String url = coupon.getPlaceImageUrl(loadWidth,  -1);
        loader.get(url, this.imgPlace, R.drawable.image_placeholder_small);
    }
}
