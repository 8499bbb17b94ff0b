package cr.didi.didi.cache;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import cr.didi.didi.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images from URLs into ImageViews off the main thread, scaled down to fit the fetcher's
 * width and height, through an ImageCache.
 */
public class ImageFetcher {

    private final Context mContext;
    private final int mImageWidth;
    private final int mImageHeight;
    private boolean mFadeIn;
    private ImageCache mImageCache;

    /**
     * The thumbnails flag needs no handling of its own: width and height already give the size.
     */
    public ImageFetcher(Context context, int imageWidth, int imageHeight, boolean thumbnails) {
        mContext = context;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    /**
     * The adapters holding the fetchers live in retained fragments, so the cache is kept with this
     * fetcher and the FragmentManager (which may be null) is not needed.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    /**
     * Shows the image of url in imageView: at once from memory, otherwise after a background load
     * from disk or the network. A null url leaves the view's current image.
     */
    public void loadImageAsync(String url, ImageView imageView) {
        // The tag names the URL the view wants now, so a load for an older URL is not shown.
        imageView.setTag(url);
        if (url == null) {
            return;
        }
        Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        new BitmapTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return decodeScaled(out.toByteArray());
        } catch (IOException e) {
            Prefs.log("ImageFetcher", e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the
     * requested size, then scales down, keeping the aspect ratio, to fit width x height.
     */
    private Bitmap decodeScaled(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= mImageWidth
                && options.outHeight / (sampleSize * 2) >= mImageHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) mImageWidth / bitmap.getWidth(), (float) mImageHeight / bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    private class BitmapTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mUrl;
        private final ImageView mImageView;

        BitmapTask(String url, ImageView imageView) {
            mUrl = url;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = mImageCache.getBitmapFromDiskCache(mUrl);
            if (bitmap == null) {
                bitmap = download(mUrl);
            }
            if (bitmap != null) {
                mImageCache.addBitmapToCache(mUrl, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null || !mUrl.equals(mImageView.getTag())) {
                return;
            }
            if (mFadeIn) {
                TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                        new ColorDrawable(Color.TRANSPARENT),
                        new BitmapDrawable(mContext.getResources(), bitmap)});
                mImageView.setImageDrawable(drawable);
                drawable.startTransition(200);
            } else {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }
}
