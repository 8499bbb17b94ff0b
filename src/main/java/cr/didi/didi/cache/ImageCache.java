package cr.didi.didi.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import cr.didi.didi.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Memory (LruCache) and disk cache of decoded bitmaps, keyed by URL. The disk cache is a folder in
 * the app's cache folder with one file per URL.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;
    private final ImageCacheParams mParams;

    public ImageCache(ImageCacheParams params) {
        mParams = params;
        mParams.diskCacheDir.mkdirs();
        // Sizes are counted in kilobytes.
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return mMemoryCache.get(url);
    }

    public Bitmap getBitmapFromDiskCache(String url) {
        File file = getDiskCacheFile(url);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Keeps the bitmap in memory, and writes it to disk unless a file for the URL is already there.
     */
    public void addBitmapToCache(String url, Bitmap bitmap) {
        mMemoryCache.put(url, bitmap);
        File file = getDiskCacheFile(url);
        if (file.exists()) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(mParams.compressFormat, mParams.compressQuality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Prefs.log("ImageCache", e.toString());
        }
    }

    File getDiskCacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return new File(mParams.diskCacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            return new File(mParams.diskCacheDir, String.valueOf(url.hashCode()));
        }
    }

    public static class ImageCacheParams {
        public File diskCacheDir;
        public int memCacheSize = 4096; // kilobytes
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        public int compressQuality = 70;

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /**
         * Sizes the memory cache as a share (0.01 to 0.8) of the app's maximum memory.
         */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
