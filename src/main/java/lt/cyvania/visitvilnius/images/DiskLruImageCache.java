package lt.cyvania.visitvilnius.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lt.cyvania.utils.AppLog;

/**
 * Bitmap cache on disk, in the folder uniqueName of the app's cache dir, over DiskLruCache. Keys
 * must be valid DiskLruCache keys ([a-z0-9_-], 1 to 64 characters), such as the URL hash
 * ImageCacheHelper makes. If the cache cannot be opened, nothing is stored and every lookup
 * misses.
 */
public class DiskLruImageCache {

    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;

    private DiskLruCache mDiskCache;
    private final Bitmap.CompressFormat mCompressFormat;
    private final int mCompressQuality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
                             Bitmap.CompressFormat compressFormat, int quality) {
        mCompressFormat = compressFormat;
        mCompressQuality = quality;
        try {
            File dir = new File(context.getCacheDir(), uniqueName);
            mDiskCache = DiskLruCache.open(dir, APP_VERSION, VALUE_COUNT, diskCacheSize);
        } catch (IOException e) {
            AppLog.e(e);
        }
    }

    /**
     * Stores the bitmap compressed; a failed write leaves the key as it was.
     */
    public void put(String key, Bitmap bitmap) {
        if (mDiskCache == null || bitmap == null) {
            return;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor = mDiskCache.edit(key);
            if (editor == null) {
                // Another edit of this key is in progress.
                return;
            }
            OutputStream out = new BufferedOutputStream(editor.newOutputStream(0));
            boolean written;
            try {
                written = bitmap.compress(mCompressFormat, mCompressQuality, out);
            } finally {
                out.close();
            }
            if (written) {
                editor.commit();
                mDiskCache.flush();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            AppLog.e(e);
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
        }
    }

    /**
     * The stored bitmap, or null when the key is not cached or cannot be read.
     */
    public Bitmap getBitmap(String key) {
        if (mDiskCache == null) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                return null;
            }
            InputStream in = new BufferedInputStream(snapshot.getInputStream(0));
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            AppLog.e(e);
            return null;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }
}
