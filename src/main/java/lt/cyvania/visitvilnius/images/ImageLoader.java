package lt.cyvania.visitvilnius.images;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

import lt.cyvania.utils.AppCompatUtils;
import lt.cyvania.utils.NetUtils;

/**
 * Helper to make it easier to load images asynchronously into {@link ImageView}s. This manages bitmap
 * downloading and caching as well as maintains the {@link com.android.volley.RequestQueue}
 * nuances.
 * <p/>
 * The {@link #get} overloads that take an {@link android.widget.ImageView} tag the view with its
 * {@link com.android.volley.toolbox.ImageLoader.ImageContainer}, so they can be used with collection
 * views (eg: {@link android.widget.ListView}, {@link android.widget.GridView}) where views are recycled.
 * <p/>
 * This uses a two-level cache consisting of an in-memory cache as well as a secondary
 * disk-based LRU cache (see {@link ImageCacheHelper}).
 * Scrolling performance can be improved by disabling the fade-in animation
 * by using {@link #setFadeInImage(boolean)}.
 * <p/>
 * Note: The image cache is initialized synchronously in the constructor.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {
    /**
     * Subdirectory of the cache dir that holds Volley's raw HTTP response cache, separate from the
     * bitmap disk cache in ImageCacheHelper.
     */
    private static final String CACHE_DIR = "images";

    private static final int ANIMATION_FADE_IN_TIME = 250;

    /**
     * Half of ANIMATION_FADE_IN_TIME. The Honeycomb MR1+ path runs two stages of this length,
     * fade-out then fade-in, for 250 ms in total.
     */
    private static final int HALF_FADE_IN_TIME = 125;

    private static final ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

    /**
     * The queue newRequestQueue made last, handed on to the loader being constructed.
     */
    private static RequestQueue queue;

    /** This loader's own queue, which start/stop act on. */
    private final RequestQueue mQueue;

    private boolean mFadeInImage = true;

    private int mMaxImageHeight = 0;

    private int mMaxImageWidth = 0;

    private Resources mResources;

    /**
     * Creates a new {@link lt.cyvania.visitvilnius.images.ImageLoader} and initializes the cache.
     *
     * @param context App context
     */
    public ImageLoader(Context context) {
        // Every new loader builds and starts its own request queue, but all loaders share the
        // ImageCacheHelper singleton.
        super(newRequestQueue(context), ImageCacheHelper.instance(context));
        mQueue = queue;
        mResources = context.getResources();
    }

    /**
     * Only needed after stopProcessingQueue, because newRequestQueue already starts the queue.
     */
    public void startProcessingQueue(){
        mQueue.start();
    }

    public void stopProcessingQueue(){
        mQueue.stop();
    }

    /**
     * Enables or disables fade-in animation for the image loading off the cache. This only
     * affects image loads that use ImageView integration may be set prior to each
     * call to {@link #get} to enable/disable animations as needed.
     *
     * @param b
     */
    public ImageLoader setFadeInImage(boolean b) {
        // Read at each get call, so a change affects later loads only.
        mFadeInImage = b;
        return this;
    }

    /**
     * Limit the maximum width/height of an image to the specified values. If not set, this
     * feature is disabled. If images are provided that are larger than these limits, the
     * bitmap will be downsampled prior to being put into cache. Defaults to disabled.
     *
     * @param w
     * @param h
     */
    public ImageLoader setMaxImageSize(int w, int h) {
        // 0 means no limit for that dimension; both default to 0.
        mMaxImageWidth = w;
        mMaxImageHeight = h;
        return this;
    }

    /**
     * Limit the maximum width/height of an image to the specified value. If not set, this
     * feature is disabled. If images are provided that are larger than these limits, the
     * bitmap will be downsampled prior to being put into cache. Defaults to disabled.
     *
     * @param size
     */
    public ImageLoader setMaxImageSize(int size) {
        return setMaxImageSize(size, size);
    }

    public ImageContainer get(String requestUrl, ImageView imageView) {
        return get(requestUrl, imageView, (Drawable) null);
    }

    public ImageContainer get(String requestUrl, ImageView imageView, int placeholderRes) {
        return get(requestUrl, imageView, mResources.getDrawable(placeholderRes), mMaxImageWidth,
                mMaxImageHeight, null);
    }

    public ImageContainer get(String requestUrl, ImageView imageView, int placeholderRes, final OnImageLoadedListener listener) {
        return get(requestUrl, imageView, mResources.getDrawable(placeholderRes), mMaxImageWidth,
                mMaxImageHeight, listener);
    }

    public ImageContainer get(String requestUrl, ImageView imageView, Drawable placeHolderDrawable) {
        return get(requestUrl, imageView, placeHolderDrawable, mMaxImageWidth, mMaxImageHeight, null);
    }

    /**
     * Interface for providing the {@link lt.cyvania.visitvilnius.images.ImageLoader}
     */
    public interface ImageLoaderProvider {
        /**
         * @return returns instance of {@link lt.cyvania.visitvilnius.images.ImageLoader}
         */
        ImageLoader getImageLoaderInstance();
    }

    /**
     * Interface for notifying about finished image load
     */
    public interface OnImageLoadedListener {
        /**
         * Called when image load has finished
         */
        public void onImageLoad();
    }

    /**
     * Loads the image for the given URL into the ImageView, showing the placeholder
     * until the image is retrieved.
     *
     * @param requestUrl            The request URL that should be tied back to the ImageView.
     * @param imageView             The imageView that we are tracking for a given URL.
     * @param placeHolderDrawable   Optional placeholder drawable to be shown on the view
     * @param maxWidth              Max width for image
     * @param maxHeight             Max height for image
     * @param onImageLoadedListener Listener which will be notified when image has finished loading
     * @return Created image container, or the container previously tagged to the view
     */
    public ImageContainer get(String requestUrl, ImageView imageView, Drawable placeHolderDrawable, int maxWidth, int maxHeight, OnImageLoadedListener onImageLoadedListener) {

        // A view tagged with a container for the same URL gets that container back and no new
        // request is made. A null URL always cancels the tagged request and shows the placeholder.
        boolean shouldCreateJob;

        // To prevent creating duplicate requests, first take a peak at the ImageContainer
        // which is possibly tagged to the passed in ImageView.
        ImageContainer oldContainer = null;
        if ((imageView.getTag() != null) && (imageView.getTag() instanceof ImageContainer)) {
            oldContainer = (ImageContainer) imageView.getTag();
        }

        String oldRequestUrl = (oldContainer != null) ? oldContainer.getRequestUrl() : null;
        // A null URL always counts as a new job.
        shouldCreateJob = (requestUrl == null) || !requestUrl.equals(oldRequestUrl);

        if (shouldCreateJob) {

            // Cancel the request previously tied to this view
            if (oldContainer != null) {
                oldContainer.cancelRequest();
                // The tag is cleared before the new request, so a cancelled container is never
                // left on a recycled view.
                imageView.setTag(null);
            }

            if (requestUrl != null) {
                // Perform the request
                ImageContainer imageContainer = super.get(requestUrl,
                        getImageListener(mResources, imageView, placeHolderDrawable, mFadeInImage, onImageLoadedListener),
                        maxWidth, maxHeight);
                // Volley delivers an immediate onResponse inside super.get, which clears the tag,
                // so the tag must be set after that call. After a later network response the tag
                // is null again, and the next get with the same URL issues a new request that is
                // served from the bitmap cache.
                imageView.setTag(imageContainer);
                return imageContainer;
            } else {
                imageView.setImageDrawable(placeHolderDrawable);
                imageView.setTag(null);
            }
        }

        return oldContainer;
    }

    /**
     * @param resources        {@link android.content.res.Resources} used to extract resources
     * @param view             {@link android.widget.ImageView} which will be set
     * @param defaultImage     {@link android.graphics.drawable.Drawable} which will be set on imageView
     *                         if no bitmap was loaded
     * @param isFadeInImage    whether image should fade in
     * @param onImageLoadedListener listener notified when the bitmap has been set
     * @return returns Image listener
     */
    private static ImageListener getImageListener(final Resources resources, final ImageView view, final Drawable defaultImage, final boolean isFadeInImage, final OnImageLoadedListener onImageLoadedListener) {

        return new ImageListener() {
            // On error the view keeps the placeholder set by the earlier immediate null-bitmap
            // response.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }

            @Override
            public void onResponse(ImageContainer r, boolean isImmediate) {
                // The tag is cleared on every response, so a finished or placeholder-only load no
                // longer blocks a new request for this view.
                view.setTag(null);
                if (r.getBitmap() != null) {
                    // Immediate responses come from the memory cache during get and are shown
                    // without animation. The listener fires only when a real bitmap is set.
                    setImageBitmap(view, r.getBitmap(), resources, isFadeInImage && !isImmediate);
                    if (onImageLoadedListener != null) {
                        onImageLoadedListener.onImageLoad();
                    }
                } else {
                    // A null bitmap is Volley's immediate call made before a network fetch, so the
                    // placeholder is shown.
                    view.setImageDrawable(defaultImage);
                }
            }
        };
    }

    /**
     * Creates a new RequestQueue using network cache defined with {@link lt.cyvania.visitvilnius.images.ImageLoader#getDiskCacheDir(Context, String)}.
     * Honeycomb and later use {@link HurlStack}, earlier versions use {@link android.net.http.AndroidHttpClient}.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     * @see com.android.volley.toolbox.ImageLoader#ImageLoader(RequestQueue, com.android.volley.toolbox.ImageLoader.ImageCache)
     */
    private static RequestQueue newRequestQueue(Context context) {
        // Honeycomb and later use HttpURLConnection. Older versions use AndroidHttpClient with the
        // app user agent.
        Network network = new BasicNetwork(AppCompatUtils.hasHoneycomb() ? new HurlStack()
                : new HttpClientStack(
                AndroidHttpClient.newInstance(NetUtils
                        .getUserAgent(context))));
        Cache cache = new DiskBasedCache(getDiskCacheDir(context, CACHE_DIR));
        queue = new RequestQueue(cache, network);
        // Started here, so requests run as soon as the loader is constructed.
        queue.start();
        return queue;
    }

    /**
     * @param imageView       {@link android.widget.ImageView} to which image will be set
     * @param bitmap          {@link android.graphics.Bitmap} which will be set
     * @param resources       {@link android.content.res.Resources} used to extract resources and build {@link android.graphics.drawable.BitmapDrawable}
     * @param animate         whether to perform animation or not
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private static void setImageBitmap(final ImageView imageView, final Bitmap bitmap, Resources resources, boolean animate) {
        if (animate && AppCompatUtils.hasHoneycombMR1()) {
            // An empty view has nothing to fade out, so the first stage is skipped with duration
            // 0.
            imageView.animate().scaleY(0.95f).scaleX(0.95f).alpha(0f).setDuration(imageView.getDrawable() == null ? 0 : HALF_FADE_IN_TIME)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            imageView.setImageBitmap(bitmap);
                            // The bitmap is swapped in only when the view is fully transparent.
                            // setListener(null) clears this listener so the fade-in's end does not
                            // run it again.
                            imageView
                                    .animate()
                                    .alpha(1f)
                                    .scaleY(1f)
                                    .scaleX(1f)
                                    .setDuration(HALF_FADE_IN_TIME)
                                    .setListener(null);
                        }
                    });
        } else if (animate) {
            // Without ViewPropertyAnimator, a TransitionDrawable cross-fades from the current
            // drawable to the bitmap.
            Drawable initialDrawable;
            if (imageView.getDrawable() != null) {
                initialDrawable = imageView.getDrawable();
            } else {
                // A view with no drawable fades in from transparent.
                initialDrawable = transparentDrawable;
            }
            BitmapDrawable resultImage = new BitmapDrawable(resources, bitmap);
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{initialDrawable, resultImage});
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(ANIMATION_FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Returns path to disc cache directory. Prefers external storage unless it is removable and not mounted
     *
     * @param context    {@link Context} to get cache directory
     * @param uniqueName Cache directory name
     * @return returns {@link File} file describing cache directory
     * @see ImageLoader#getExternalCacheDir(Context)
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // External storage is used when it is mounted or built in and has a cache dir; otherwise
        // the internal cache dir is used.
        final File externalCacheDir = getExternalCacheDir(context);
        final String cachePath =
                (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable())
                        && externalCacheDir != null ?
                        externalCacheDir.getPath() : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Returns the external cache directory of the application
     *
     * @param context Application context to get cache directory
     * @return returns external cache directory {@link File}
     */
    private static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }
}
