/*
 * A package card that shows either an offer not yet bought or an ordered package. setPackage
 * chooses by runtime class: an OrderPackages gets a status footer and, while its status is 1, a
 * per-second countdown in the centered footer text; any other Packages gets a price and discount
 * footer. Badges show the cost and the discount amount, and appear after the image loads only
 * while showBadge is set. A single CountDownTimer is cancelled on detach, in freeResource, in
 * setPackage and before a new one starts. Status changes to 2 or 3 are reported to an optional
 * listener.
 */
package lt.cyvania.visitvilnius.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lt.cyvania.utils.AppFont;
import lt.cyvania.utils.AppLog;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.helper.DimenHelper;
import lt.cyvania.visitvilnius.helper.TimeHelper;
import lt.cyvania.visitvilnius.images.ImageLoader;
import lt.cyvania.visitvilnius.model.OrderPackages;
import lt.cyvania.visitvilnius.model.Packages;

public class PackageView extends RelativeLayout {
    private TextView title;
    private ImageView packageImg;
    private BadgeView badgeTop;
    private BadgeView badgeBottom;
    /**
     * Only one timer lives per view; replacing a package cancels it so an old countdown never
     * writes into the new footer.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Kept because badges are also made visible later, from the image load callback, which must
     * honour the latest showBadge or hideBadge call.
     */
    private boolean showBadge;

    private RelativeLayout footerContainer;
    private TextView footerCenterTextView;
    private TextView footerLeftTextView;
    private TextView footerRightTextView;

    /**
     * May stay null, in which case status changes are simply not reported.
     */
    private PackageStatusChangeListener listener;

    /**
     * Accepted by setViewSize to pick the image height.
     */
    public static final int THUMBNAIL = 1;
    public static final int FULL = 2;

    /**
     * Accepted by setType to pick which footer labels are visible.
     */
    public static final int NOT_PURCHASED_VIEW = 1;
    public static final int PURCHASE_VIEW = 2;
    private TextView subtitle;
    /**
     * Stays -1 until setPackage records PURCHASE_VIEW or NOT_PURCHASED_VIEW.
     */
    private int type = -1;


    public interface PackageStatusChangeListener {
        void onPackageStatusChange(int status);
    }


    public PackageView(Context context) {
        super(context);
        init(context);

    }

    public PackageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public PackageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Badge types are fixed once here, top with the price-only title and bottom with the sum
     * title, and are never changed later.
     */
    public void init(Context context) {
        View v = View.inflate(context, R.layout.relative_layout_package, this);

        AppFont.setCustomFont(v, getResources().getAssets());

        title = (TextView) findViewById(R.id.textView_title);
        subtitle = (TextView) findViewById(R.id.textView_subtitle);


        packageImg = (ImageView) findViewById(R.id.imageView_package);

        footerContainer = (RelativeLayout) findViewById(R.id.relativeLayout_package_footer);
        footerCenterTextView = (TextView) findViewById(R.id.textView_package_footer_centered);
        footerLeftTextView = (TextView) findViewById(R.id.textView_package_footer_left);
        footerRightTextView = (TextView) findViewById(R.id.textView_package_footer_right);

        badgeTop = (BadgeView) findViewById(R.id.badge_top);
        badgeBottom = (BadgeView) findViewById(R.id.badge_bottom);

        badgeBottom.setBadgeType(BadgeView.TYPE_BOTTOM);
        badgeTop.setBadgeType(BadgeView.TYPE_TOP);

    }

    /**
     * FULL also makes the title bold; THUMBNAIL sets only the height and leaves the typeface
     * alone.
     */
    public void setViewSize(int imgType) {
        FrameLayout.LayoutParams lp;
        switch (imgType) {
            case THUMBNAIL:
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DimenHelper.with(getContext()).getGridHeight());
                break;
            case FULL:
                lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DimenHelper.with(getContext()).getFullHeight());
                title.setTypeface(null, Typeface.BOLD);
                break;
            default:
                throw new UnsupportedOperationException("invalid type:" + imgType);
        }
        packageImg.setLayoutParams(lp);

    }

    /**
     * setPackage records the type but does not call this, so callers choose the footer labels
     * themselves.
     */
    public PackageView setType(int packageType) {
        switch (packageType) {
            case NOT_PURCHASED_VIEW:
                footerCenterTextView.setVisibility(GONE);
                footerLeftTextView.setVisibility(VISIBLE);
                footerRightTextView.setVisibility(VISIBLE);
                break;
            case PURCHASE_VIEW:
                footerCenterTextView.setVisibility(VISIBLE);
                footerLeftTextView.setVisibility(GONE);
                footerRightTextView.setVisibility(GONE);
                break;
            default:
                throw new UnsupportedOperationException("Exception invalid type:" + packageType);

        }

        return this;
    }

    /**
     * The callback only shows badges; it never hides them, and hideBadge handles that.
     */
    public PackageView setImage(final String imageUrl, ImageLoader loader) {

        loader.get(imageUrl, this.packageImg, R.drawable.image_placeholder_large, new ImageLoader.OnImageLoadedListener() {
            @Override
            public void onImageLoad() {

                if (showBadge) {
                    badgeTop.setVisibility(View.VISIBLE);
                    badgeBottom.setVisibility(View.VISIBLE);
                }
            }
        });

        return this;

    }

    /**
     * A null or empty subtitle hides its view rather than showing blank text.
     */
    public PackageView setHeader(String title, String subtitle) {

        this.title.setText(title);
        if (!TextUtils.isEmpty(subtitle)) {
            this.subtitle.setText(subtitle);
            this.subtitle.setVisibility(VISIBLE);
        } else {
            this.subtitle.setVisibility(GONE);
        }

        return this;
    }

    /**
     * orderStatus 0 wins over packageStatus and shows a red payment-failed footer. Otherwise
     * packageStatus 0 is green "not activated", 2 and 3 are red expiry messages, 4 only logs and
     * leaves the footer as it was, and anything above 4 throws.
     */
    private PackageView setPurchaseFooter(OrderPackages pack) {

        if (pack.orderStatus == 0) {
            footerCenterTextView.setText(R.string.package_status_payment_failed);
            footerContainer.setBackgroundColor(getResources().getColor(R.color.d_red));
        } else {

            switch (pack.packageStatus) {
                case 0:
                    footerCenterTextView.setText(R.string.package_status_not_activated);

                    footerContainer.setBackgroundColor(getResources().getColor(R.color.d_green));
                    break;
                case 1:
                    // Status 1 sets only the colour; the centered text comes from the countdown
                    // ticks.
                    footerContainer.setBackgroundColor(getResources().getColor(R.color.d_red));
                    break;
                case 2:
                    footerCenterTextView.setText(R.string.package_status_activation_expired);

                    footerContainer.setBackgroundColor(getResources().getColor(R.color.d_red));
                    break;
                case 3:
                    footerCenterTextView.setText(R.string.package_status_package_expired);

                    footerContainer.setBackgroundColor(getResources().getColor(R.color.d_red));
                    break;
                case 4:
                    AppLog.e("Deleted status should not be visible to user");
                    break;
                default:

                    throw new UnsupportedOperationException("Invalid status:" + pack.packageStatus);
            }

        }

        return this;

    }

    /**
     * Order matters: the activation date is set before the counter reads it, and the counter
     * starts last so its first tick replaces the footer text.
     */
    public void activatePackage(OrderPackages pack) {
        //1. update package activation date
        pack.activationDate = TimeHelper.getNowDateGMT();
        AppLog.d("activationDate:" + pack.activationDate);

        //2. Update package status
        pack.updateStatus(getContext(), 1);

        //3. Update footer
        setPurchaseFooter(pack);

        //lastly start timer
        startResumeCounter(pack);


    }

    public void setOnPacketStatusChangeListener(PackageStatusChangeListener listener) {
        this.listener = listener;
    }


    /**
     * Times are in seconds, since the remaining span is multiplied by 1000 for CountDownTimer.
     * Example: start 1000, duration 3600, now 1600 and end date 4000 give an end of 4600, a
     * countdown of (4600-1600)*1000 = 3,000,000 ms and a deadline of 4000, because the end date
     * comes first; 1000 < 4000, so the timer starts.
     */
    private void startResumeCounter(final OrderPackages pack) {
        String startDate = pack.activationDate;
        int duration = pack.packageDuration;
        long expireTimestamp = TimeHelper.getTimestamp(pack.endDate);

        long startTimestamp, calculatedDuration, deadLineTimestamp, endTimestamp;

        // Only an active package with a stored activation date resumes from that date; otherwise
        // counting starts from now.
        if ( !TextUtils.isEmpty(startDate) && pack.packageStatus == 1) {
            startTimestamp = TimeHelper.getTimestamp(startDate);
            AppLog.d("resuming:" + startDate);
        } else {
            startTimestamp = TimeHelper.getNowTimestampGMT();
        }
        endTimestamp = startTimestamp + duration;
        calculatedDuration = (endTimestamp - TimeHelper.getNowTimestampGMT()) * 1000;

        //find deadline
        if (expireTimestamp < endTimestamp) {
            deadLineTimestamp = expireTimestamp;
            AppLog.d("using expiration timestmap");

        } else {
            deadLineTimestamp = endTimestamp;
            AppLog.d("using end timestmap");
        }

        AppLog.d("startTimestmap:" + startTimestamp
                + " endTimestamp:" + endTimestamp
                + " expirationTimestamp:" + expireTimestamp
                + " deadLineTimestmap:" + deadLineTimestamp
                + " calculatedDuration:" + calculatedDuration
                + " packetDuration:" + duration);


        // A start at or after the deadline, for example an end date already passed, marks status
        // 2, notifies the listener and redraws the footer without a timer.
        if (startTimestamp >= deadLineTimestamp) {
            //1. Activation timestamp expired
            pack.updateStatus(getContext(), 2);
            updateListenerStatus(2);

            setPurchaseFooter(pack);

        } else if (startTimestamp >= deadLineTimestamp) {
            //2. Whole timestamp activated expired
            pack.updateStatus(getContext(), 3);
            updateListenerStatus(3);

            setPurchaseFooter(pack);
        } else {
            //3. activation timestamp not expired
            //resume activation

            //if old timer still running stop it
            if (mCountDownTimer != null)
                mCountDownTimer.cancel();


            // Ticks every 1000 ms, showing the remaining whole seconds through TimeHelper.
            mCountDownTimer = new CountDownTimer(calculatedDuration, 1000) {
                public void onTick(long millisUntilFinished) {
                    footerCenterTextView.setText(TimeHelper.getTimeFromDuration(millisUntilFinished / 1000));
                }

                // When the countdown ends, the package moves to status 2 and the footer is
                // redrawn.
                public void onFinish() {
                    pack.updateStatus(getContext(), 2);
                    updateListenerStatus(2);
                    setPurchaseFooter(pack);
                }
            }.start();
        }

    }

    /**
     * Does nothing when no listener has been set.
     */
    private void updateListenerStatus(int status) {
        if (listener != null)
            listener.onPackageStatusChange(status);

    }

    /**
     * Cancelling on detach stops ticks from updating views that are no longer on screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mCountDownTimer != null)
            mCountDownTimer.cancel();

    }


    /**
     * Shows the badges at once and also lets them reappear after a later image load.
     */
    public PackageView showBadge() {
        showBadge = true;
        badgeTop.setVisibility(View.VISIBLE);
        badgeBottom.setVisibility(View.VISIBLE);

        return this;
    }

    /**
     * Clears the flag so a pending image load does not show the badges again.
     */
    public PackageView hideBadge() {
        showBadge = false;
        badgeTop.setVisibility(View.GONE);
        badgeBottom.setVisibility(View.GONE);

        return this;
    }


    /**
     * A positive percentage takes precedence over a currency discount. When both are zero, the
     * left label keeps whatever it showed before; the right label always shows the cost.
     */
    private PackageView setNotPurchasedFooter(double cost, double discountCurrency, int discountPercentage) {


        if (discountPercentage > 0) {
            footerLeftTextView.setText("-" + discountPercentage + "%");
            footerLeftTextView.setTextColor(getResources().getColor(R.color.d_red));
            footerLeftTextView.setPaintFlags(footerLeftTextView.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        } else if (discountCurrency > 0) {
            footerLeftTextView.setText(formatCurrency(discountCurrency));
            footerLeftTextView.setTextColor(getResources().getColor(R.color.d_grey_font));
            // The strike-through flag is OR-ed in here and cleared for a percentage discount.
            footerLeftTextView.setPaintFlags(footerLeftTextView.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        }

        footerRightTextView.setText(formatCurrency(cost));

        return this;
    }

    /**
     * A value with a fraction keeps the double text, as in 12.5 giving "12.5 Lt"; a whole value
     * drops the decimal, as in 12.0 giving "12 Lt".
     */
    private String formatCurrency(double currency) {
        String price;
        if (currency - (int) currency != 0) {
            //double value
            price = currency + " Lt";
        } else {
            //int value
            price = (int) currency + " Lt";

        }

        return price;


    }

    /**
     * Lets owners stop the countdown when they are done with the view without waiting for detach.
     */
    public void freeResource() {
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();

    }

    /**
     * The top badge shows the full cost and the bottom badge shows the discount amount, both
     * formatted with formatCurrency.
     */
    public void setPackage(Packages pack){

        if (mCountDownTimer != null)
            mCountDownTimer.cancel();

        badgeTop.setPrice(formatCurrency(pack.cost));
        badgeBottom.setPrice(formatCurrency(pack.discountCurrency));

        if(pack instanceof OrderPackages){
            type = PackageView.PURCHASE_VIEW;
            OrderPackages orderPack = (OrderPackages)pack;
            setPurchaseFooter(orderPack);
            // Only status 1 resumes a countdown; other statuses get the static footer alone.
            if(orderPack.packageStatus == 1)
                startResumeCounter(orderPack);
        }else{
            type = PackageView.NOT_PURCHASED_VIEW;
            setNotPurchasedFooter(pack.cost, pack.discountCurrency, pack.discountPercentage);
        }
    }

}
