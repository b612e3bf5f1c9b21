/*
 * Shows an about screen made of a swipeable pager of asset images and three collapsible text
 * sections. onCreateView finds the views and wires each section header to a click handler that
 * fades and stretches its text in or out and swaps the arrow icon; the transport text is parsed
 * from HTML so its links can be tapped. onActivityCreated runs after onCreateView, so the pager
 * already exists when it gets its adapter, its height from DimenHelper and its dot indicator. The
 * adapter builds each page on demand by opening a file under FOLDER and decoding it into a
 * drawable.
 */
package lt.cyvania.visitvilnius.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;

import lt.cyvania.visitvilnius.R;
import lt.cyvania.visitvilnius.helper.DimenHelper;
import lt.cyvania.visitvilnius.views.AboutVilniusImageView;

public class AboutFragment extends BaseFragment {


    /**
     * Prefix joined to each FOTO name to form an asset path, e.g. "foto/apie_vilnius_1.png".
     */
    private static final String FOLDER = "foto/";
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private TextView mCityAboutText;
    /**
     * Platform short animation time in milliseconds; used both as the animation length and as the
     * delay before hiding a section, which keeps the two in step.
     */
    private int mShortAnimationDuration;
    private ImageView cityArrow;
    private TextView mCityFactsText;
    private ImageView factsArrow;
    private TextView mCityTransportText;
    private ImageView transportationArrow;
    /**
     * Image file names in page order; the array length is the pager's page count.
     */
    private String FOTO[] = {
            "apie_vilnius_1.png",
            "apie_vilnius_2.png",
            "apie_vilnius_3.png",
            "apie_vilnius_4.png"

    };

    public AboutFragment() {

    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        mPager = (ViewPager) v.findViewById(R.id.viewPager);
        mIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
        RelativeLayout cityAbout = (RelativeLayout)v.findViewById(R.id.about_vilnius_city);
        RelativeLayout cityFacts = (RelativeLayout)v.findViewById(R.id.about_vilnius_facts);
        RelativeLayout cityTransport = (RelativeLayout)v.findViewById(R.id.about_vilnius_transport);
        mCityAboutText = (TextView)v.findViewById(R.id.txt_about_city);
        mCityFactsText = (TextView)v.findViewById(R.id.txt_about_facts);
        mCityTransportText = (TextView) v.findViewById(R.id.txt_about_transport);
        // fromHtml turns the string's markup into spans, and LinkMovementMethod is what makes the
        // link spans react to taps instead of staying styled text.
        Spanned spanned = Html.fromHtml(getString(R.string.about_transport));
        mCityTransportText.setMovementMethod(LinkMovementMethod.getInstance());
        mCityTransportText.setText(spanned);
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        cityArrow = (ImageView)v.findViewById(R.id.img_arrow_about_fragment);
        factsArrow = (ImageView)v.findViewById(R.id.facts_arrow);
        transportationArrow = (ImageView)v.findViewById(R.id.transport_arrow);

        cityAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // GONE marks a collapsed section. Expanding starts the text transparent and
                // flattened, makes it visible, then animates alpha and height scale to 1.
                if (mCityAboutText.getVisibility()==View.GONE){
                    cityArrow.setImageResource(R.drawable.up_arrow);

                    // Alpha and scale are reset before the view becomes VISIBLE, so it does not
                    // appear at full size before the animation starts.
                    mCityAboutText.setAlpha(0f);
                    mCityAboutText.setScaleY(0f);
                    mCityAboutText.setVisibility(View.VISIBLE);
                    mCityAboutText.animate()
                            .alpha(1f)
                            .scaleY(1f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);

                }else {
                    cityArrow.setImageResource(R.drawable.down_arrow);

                    // The animation only fades and squashes the text; the view still takes up
                    // layout space until it is set to GONE below.
                    mCityAboutText.animate()
                            .alpha(0f)
                            .scaleY(0)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);
                    // The Handler posts to the thread that creates it, here the UI thread, and the
                    // Thread is used only as a Runnable, so run() executes there and is never
                    // started as a thread. After mShortAnimationDuration ms the text becomes GONE
                    // and the layout closes the gap.
                    Handler handler = new Handler();
                    handler.postDelayed(new Thread() {
                        @Override
                        public void run() {
                            mCityAboutText.setVisibility(View.GONE);
                        }
                    }, mShortAnimationDuration);
                }


            }
        });

        // Same expand and collapse pattern as the city section, for the facts text and its arrow.
        cityFacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mCityFactsText.getVisibility()==View.GONE){
                    factsArrow.setImageResource(R.drawable.up_arrow);

                    mCityFactsText.setAlpha(0f);
                    mCityFactsText.setScaleY(0f);
                    mCityFactsText.setVisibility(View.VISIBLE);
                    mCityFactsText.animate()
                            .alpha(1f)
                            .scaleY(1f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);

                }else {
                    factsArrow.setImageResource(R.drawable.down_arrow);

                    mCityFactsText.animate()
                            .alpha(0f)
                            .scaleY(0)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);
                    Handler handler = new Handler();
                    handler.postDelayed(new Thread() {
                        @Override
                        public void run() {
                            mCityFactsText.setVisibility(View.GONE);
                        }
                    }, mShortAnimationDuration);
                }


            }
        });

        // Same pattern again, for the transport text and its arrow.
        cityTransport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mCityTransportText.getVisibility()==View.GONE){
                    transportationArrow.setImageResource(R.drawable.up_arrow);

                    mCityTransportText.setAlpha(0f);
                    mCityTransportText.setScaleY(0f);
                    mCityTransportText.setVisibility(View.VISIBLE);
                    mCityTransportText.animate()
                            .alpha(1f)
                            .scaleY(1f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);

                }else {
                    transportationArrow.setImageResource(R.drawable.down_arrow);

                    mCityTransportText.animate()
                            .alpha(0f)
                            .scaleY(0)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);
                    Handler handler = new Handler();
                    handler.postDelayed(new Thread() {
                        @Override
                        public void run() {
                            mCityTransportText.setVisibility(View.GONE);
                        }
                    }, mShortAnimationDuration);
                }


            }
        });
        return v;
    }

    /**
     * The suppression covers FILL_PARENT below.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mPager.setAdapter(new ImageAdapter());
        // Keeps two pages on each side of the current one. With four images, from page 1 the pages
        // 0, 2 and 3 are all kept, so no page is rebuilt after that.
        mPager.setOffscreenPageLimit(2);
        // Replaces the pager's layout params from the XML: full width, and a height taken from
        // DimenHelper.
        mPager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, DimenHelper
                        .with(getActivity())
                        .getFullHeight()
        ));

        // Bound after setAdapter, because the indicator reads its page count from the pager's
        // adapter.
        mIndicator.setViewPager(mPager);


    }

    /**
     * Each page view also serves as its own key, which is why isViewFromObject compares by
     * identity.
     */
    public class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return FOTO.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = null;
            InputStream ims = null;

            try {
                // Position selects the file, e.g. position 2 opens "foto/apie_vilnius_3.png".
                ims = getActivity().getAssets().open(FOLDER + FOTO[position]);
                Drawable drawable = Drawable.createFromStream(ims, null);
                // The stream is closed as soon as createFromStream has decoded the image.
                ims.close();
                AboutVilniusImageView imageItem = new AboutVilniusImageView(getActivity(), drawable);
                imageItem.setImageDrawable(drawable);
                // The grey placeholder colour shows wherever the drawable does not cover the view.
                imageItem.setBackgroundColor(getResources().getColor(R.color.d_grey_placeholder));
                imageView = imageItem;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Add the loaded item to the pager
            // The page view must be added to the container here, and the same view returned as the
            // page key.
            container.addView(imageView, 0);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, once the page falls outside the
            // offscreen limit.
            container.removeView((View) object);
        }

    }

    /**
     * Decodes the resource, then copies it through a matrix that scales it by scalex and scaley,
     * e.g. a 200x100 bitmap with 0.5 and 2 gives 100x200. Filtering smooths the result, the zero
     * rotation leaves it unchanged, and the decoded bitmap is recycled after createBitmap returns.
     */
    public Bitmap getScaledBitmap(Context context, float scalex, float scaley, int id) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        Matrix matrix = new Matrix();
        matrix.postScale(scalex, scaley);
        matrix.postRotate(0);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
        bitmap.recycle();
        return result;
    }

    /**
     * The context's resources are passed to BitmapDrawable so that the drawable takes the screen
     * density into account.
     */
    public Drawable getScaledDrawable(Context context, float scalex, float scaley, int id) {
        // Scale the bitmap
        Bitmap bitmap = getScaledBitmap(context, scalex, scaley, id);
        // Convert the bitmap to a drawable and return
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * BaseFragment.onStart sends this name to analytics.
     */
    @Override
    protected String getScreenName() {
        return getString(R.string.fragment_about);
    }
}
