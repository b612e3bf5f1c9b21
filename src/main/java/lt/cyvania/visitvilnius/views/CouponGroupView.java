/*
 * A collapsible group of coupons: a header frame with a title and an arrow shows or hides a
 * container of coupon rows. setData fills the title and rebuilds the container with one CouponView
 * per coupon, all sharing the activity's ImageLoader. Tapping a row builds and shows a discount
 * dialog from DialogFactory for that row's coupon. The view is its own click listener for the
 * header.
 */
package lt.cyvania.visitvilnius.views;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.activities.BaseActivity;
import lt.cyvania.visitvilnius.factory.DialogFactory;
import lt.cyvania.visitvilnius.images.ImageLoader;
import lt.cyvania.visitvilnius.model.Coupon;
import lt.cyvania.visitvilnius.model.CouponGroup;

/**
 * onClick below serves only the header frame, which is the sole view registered with this listener
 * in init.
 */
public class CouponGroupView extends LinearLayout implements View.OnClickListener {
    private TextView title;

    private LinearLayout couponContainer;
    private FrameLayout couponGroupButton;
    private ImageView arrow;

    public CouponGroupView(Context context) {
        super(context);
        init(context);

    }

    public CouponGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public CouponGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        View v = View.inflate(context, R.layout.linear_layout_coupon_group, this);

        this.couponGroupButton = (FrameLayout) findViewById(R.id.frame_layout_coupon_group);
        this.couponGroupButton.setOnClickListener(this);
        this.title = (TextView) findViewById(R.id.textView_title);
        this.couponContainer = (LinearLayout) findViewById(R.id.linear_layout_coupon_container);
        this.arrow = (ImageView) findViewById(R.id.imageView_arrow);

        AppFont.setCustomFont(v, getResources().getAssets());
    }

    public void setData(final BaseActivity activity, CouponGroup couponGroup) {
        this.title.setText(couponGroup.title);

        // Old rows are cleared first, so calling setData again on a reused view does not stack
        // coupons from the previous group.
        this.couponContainer.removeAllViews();

        // One loader is taken per call and shared by every row built in the loop.
        ImageLoader imageLoader = activity.getImageLoaderInstance();
        for (final Coupon coupon : couponGroup.coupons) {
            CouponView cv = new CouponView(getContext());
            cv.setData(coupon, imageLoader);
            // The listener captures this iteration's final coupon, so each row opens its own
            // coupon, and a fresh dialog is built on every tap.
            cv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dialog dialog = DialogFactory.getDiscountDialog(activity, coupon);
                    dialog.show();

                }

            });

            couponContainer.addView(cv);
        }
    }

    @Override
    public void onClick(View v) {
        // isShown also needs every ancestor to be visible, so while the group itself is hidden
        // this branch is skipped and a tap expands the container. Collapsed shows the down arrow
        // and expanded shows the right arrow.
        if (couponContainer.isShown()) {
            couponContainer.setVisibility(View.GONE);
            arrow.setImageResource(R.drawable.ic_green_arrow_down);

        } else {
            couponContainer.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.drawable.ic_green_arrow_right);
        }

    }
}
