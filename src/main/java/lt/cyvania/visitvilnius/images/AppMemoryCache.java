package lt.cyvania.visitvilnius.images;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory bitmap cache holding up to an eighth of the VM's memory, counted in kilobytes of
 * bitmap data; the least recently used bitmaps go first.
 */
public class AppMemoryCache extends LruCache<String, Bitmap> {

    public AppMemoryCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
