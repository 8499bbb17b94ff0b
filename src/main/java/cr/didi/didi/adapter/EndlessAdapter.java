/*
 * Backs list views that grow one page at a time. Subclasses keep their rows in mEntries, the token
 * for the next page in mNextToken and a loading flag, and getCount adds one footer position past
 * the rows that a subclass's getView fills with an empty or loading view. The constructor reads
 * the screen size once. It builds a main image fetcher and a thumbnail fetcher only when asked to,
 * and leaves each one null otherwise, so a subclass must not touch a fetcher it did not request.
 * setLoading and stopLoading flip the flag that getCount reads.
 */
package cr.didi.didi.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import cr.didi.didi.cache.ImageCache;
import cr.didi.didi.cache.ImageFetcher;

import java.util.ArrayList;

public abstract class EndlessAdapter<T> extends BaseAdapter {

    protected final Context mContext;
    protected final LayoutInflater mLayoutInflater;

    protected int mColumns;
    protected int mScreenWidth;
    protected int mThumbnailImageSize;

    protected final ImageFetcher mFetcher;
    protected final ImageFetcher mThumbnailFetcher;

    protected ArrayList<T> mEntries;

    protected String mUrl;
    protected String mNextToken;

    protected boolean mLoading;

    public EndlessAdapter(Activity context, ArrayList<T> entries) {
        // Delegates with no images, no thumbnails and one column, so both fetchers end up null.
        this(context, entries, false, false, 1);
    }

    public EndlessAdapter(Activity context, ArrayList<T> entries, boolean hasImages, boolean hasThumbnails, int columns) {
        mContext = context;

        mEntries = entries;

        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mColumns = columns;

        DisplayMetrics screen = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(screen);
        mScreenWidth = screen.widthPixels;

        // Main images are sized to three quarters of the screen in each dimension; a 1080 by 1920
        // screen gives 1080 - 270 = 810 wide and 1920 - 480 = 1440 high.
        int imageWidth = screen.widthPixels - (screen.widthPixels / 4);
        int imageHeight = screen.heightPixels - (screen.heightPixels / 4);

        if (hasImages) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext, "images");
            cacheParams.setMemCacheSizePercent(0.3f); // Set memory cache to 30% of app memory
            cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
            cacheParams.compressQuality = 90;

            mFetcher = new ImageFetcher(mContext, imageWidth, imageHeight, false);
            mFetcher.setImageFadeIn(false);
            // Unlike the thumbnail cache, this cache is added through the activity's fragment
            // manager.
            mFetcher.addImageCache(context.getFragmentManager(), cacheParams);
        } else {
            mFetcher = null;
        }

        if (hasThumbnails) {
            // With one column, thumbnails keep the three-quarter-screen size and
            // mThumbnailImageSize stays 0. With 3 columns on a 1080-pixel-wide screen, each
            // thumbnail is 360 by 360.
            if (columns != 1) {
                mThumbnailImageSize = screen.widthPixels / columns;

                imageWidth = mThumbnailImageSize;
                imageHeight = mThumbnailImageSize;
            }

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext, "thumbs");
            cacheParams.setMemCacheSizePercent(0.3f); // Set memory cache to 30% of app memory
            cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
            cacheParams.compressQuality = 90;

            mThumbnailFetcher = new ImageFetcher(mContext, imageWidth, imageHeight, true);
            mThumbnailFetcher.setImageFadeIn(false);
            mThumbnailFetcher.addImageCache(null, cacheParams);
        } else {
            mThumbnailFetcher = null;
        }
    }

    @Override
    public int getCount() {
        int count = mEntries.size();

        // One extra footer position is reported when there are no entries (for the empty view),
        // while a load runs, or while a next-page token exists; 10 entries with a token give 11.
        if (count == 0 || mLoading || mNextToken != null)
            count = count + 1;

        return count;
    }

    @Override
    public Object getItem(int position) {
        // The footer position lies past the entries, so it yields an empty string instead of
        // throwing.
        if (position >= mEntries.size())
            return "";

        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever entries are cleared or inserted.
        return position;
    }

    public void setLoading() {
        mLoading = true;
    }

    public void stopLoading() {
        mLoading = false;
    }

}
