/*
 * Keeps downloaded bitmaps in two levels, an in-memory cache and a disk LRU cache, under one key
 * made from the URL. Lookups try memory first and fall back to disk, while stores write to both.
 * One shared instance is built lazily.
 */
package lt.cyvania.visitvilnius.images;

import android.content.Context;
import android.graphics.Bitmap;

import lt.cyvania.utils.AppLog;

public class ImageCacheHelper implements ImageLoader.ImageCache {
    private static final String CACHE_NAME = "druskinikai";

    /**
     * 20 MiB in bytes (1024 * 1024 * 20 = 20,971,520), the disk cache limit.
     */
    private static final int CACHE_SIZE = 1024 * 1024 * 20;

    private static ImageCacheHelper instance;

    private final AppMemoryCache memoryCache;

    private final DiskLruImageCache diskCache;

    private ImageCacheHelper(Context context) {
        memoryCache = new AppMemoryCache();
        diskCache = new DiskLruImageCache(context, CACHE_NAME, CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);
    }

    /**
     * Only the context of the first call is used to build the caches; later contexts are ignored.
     */
    public static ImageCacheHelper instance(Context context) {
        if (instance == null) {
            instance = new ImageCacheHelper(context);
        }
        return instance;
    }

    @Override
    public Bitmap getBitmap(String url) {
        Bitmap bitmap;
        String key = createKey(url);
        AppLog.d("url:" + url + " hash:" + key);
        // A memory miss falls through to disk, and a disk hit is not copied back into memory.
        if ((bitmap = memoryCache.get(key)) == null) {
            bitmap = diskCache.getBitmap(key);
        }
        return bitmap;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        String key = createKey(url);
        memoryCache.put(key, bitmap);
        diskCache.put(key, bitmap);
    }


    /**
     * The key is the decimal form of the URL's hash code, so it may carry a leading minus sign.
     */
    private static String createKey(String url) {
        return String.valueOf(url.hashCode());
    }


    /**
     * @param url       The url of the item being cached.
     * @param maxWidth  The max-width of the output.
     * @param maxHeight The max-height of the output.
     * @return The key used to cache the item.
     */
    public static String getCacheKey(String url, int maxWidth, int maxHeight) {
        // The key has the form "#W<width>#H<height><url>", so width 200, height 100 and url "u"
        // give "#W200#H100u". The capacity argument only sizes the builder.
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append(url).toString();
    }


}
