/*
 * A place row with an image, title, address, category icons, optional distance text, a "top" label
 * and a selection checkbox. init sets a light font on the title, address and distance labels, then
 * runs AppFont over the whole inflated tree last. setData fills the content and rebuilds the
 * category icons on each call, while the show and hide methods toggle the optional parts with
 * GONE, so hidden parts take no space.
 */
package lt.cyvania.visitvilnius.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import lt.cyvania.utils.AppFont;
import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.helper.CategoryHelper;
import lt.cyvania.visitvilnius.images.ImageLoader;

public class PlaceView extends RelativeLayout {
    private TextView title;
    private ImageView imgPlace;
    private TextView address;
    private TextView distanceDiscount;
    private LinearLayout categoryContainer;
    private ImageView imgCategory;
    private CheckBox cbSelected;
    private TextView top;

    public PlaceView(Context context) {
        super(context);
        init(context);
    }

    public PlaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        View v = View.inflate(context, R.layout.relative_layout_place, this);

        this.imgPlace = (ImageView) findViewById(R.id.imageView_place);
        this.title = (TextView) findViewById(R.id.textView_title);
        AppFont.setCustomFont(this.title, context.getAssets(), "light");

        this.imgCategory = (ImageView) findViewById(R.id.imageView_category);
        AppFont.setCustomFont(this.title, context.getAssets(), "light");

        this.categoryContainer = (LinearLayout) findViewById(R.id.linearLayout_categories_container);

        this.address = (TextView) findViewById(R.id.textView_address);
        AppFont.setCustomFont(this.address, context.getAssets(), "light");
        // The address text is drawn grey.
        this.address.setTextColor(context.getResources().getColor(R.color.gray));

        this.distanceDiscount = (TextView) findViewById(R.id.textView_distance_discount);
        AppFont.setCustomFont(this.distanceDiscount, context.getAssets(), "light");

        this.top = (TextView) findViewById(R.id.textView_top);
        // The checkbox is also exposed through getCheckBoxView so callers can attach their own
        // listeners.
        this.cbSelected = (CheckBox) findViewById(R.id.cb_selected);

        AppFont.setCustomFont(v, getResources().getAssets());
    }

    public void setData(String placeUrl, String title, String address, ArrayList<Integer> categories, ImageLoader loader) {
        // A null or empty address hides the address view, as the layout starts it.
        if (!TextUtils.isEmpty(address)) {
            this.address.setText(address);
            this.address.setVisibility(VISIBLE);

        } else {
            this.address.setVisibility(GONE);
        }

        this.title.setText(title);

        // The small placeholder resource is passed along with the target image view.
        loader.get(placeUrl, this.imgPlace, R.drawable.image_placeholder_small);

        int width = (int) getResources().getDimension(R.dimen.category_ic_size);

        int padding = (int) getResources().getDimension(R.dimen.category_ic_padding);
        // Icons are cleared first so repeated calls on a reused row do not stack them; categories
        // must not be null, since the for-each loop dereferences it, while an empty list leaves
        // the container empty.
        this.categoryContainer.removeAllViews();
        for (Integer catId : categories) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView iv = new ImageView(getContext());
            iv.setLayoutParams(lp);

            // CategoryHelper maps each category id to the drawable shown.
            iv.setImageResource(CategoryHelper.getImgRes(catId));
            // Padding is horizontal only, spacing the icons apart without changing their height.
            iv.setPadding(padding, 0, padding, 0);
            this.categoryContainer.addView(iv);
        }
    }

    /**
     * Set place distance and discount information
     */
    public void setDistance(String distance) {
        // Visibility is set on every call, so a row hidden earlier by hideDistance shows again
        // when it is reused.
        this.distanceDiscount.setVisibility(View.VISIBLE);
        this.distanceDiscount.setText(distance);

    }

    /**
     * Hide place distance and discount information
     */
    public void hideDistance() {
        this.distanceDiscount.setVisibility(View.GONE);

    }

    /**
     * Shows the "top" label; hideTop removes it with GONE.
     */
    public void showTop() {
        this.top.setVisibility(View.VISIBLE);

    }

    public void hideTop() {
        this.top.setVisibility(View.GONE);

    }


    public void showCheckbox() {
        setCheckboxVisibility(true);
    }

    public void hideCheckbox() {
        setCheckboxVisibility(false);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden checkbox takes no room in the row.
     */
    public void setCheckboxVisibility(boolean isVisible) {
        if (isVisible)
            cbSelected.setVisibility(VISIBLE);
        else
            cbSelected.setVisibility(GONE);
    }

    /**
     * A CheckBox notifies its OnCheckedChangeListener when this changes its state, including any
     * listener set through getCheckBoxView.
     */
    public void setChecked(boolean isChecked) {
        this.cbSelected.setChecked(isChecked);
    }

    /**
     * Returns the live checkbox view, not a copy of its state.
     */
    public CheckBox getCheckBoxView() {
        return this.cbSelected;

    }


}
