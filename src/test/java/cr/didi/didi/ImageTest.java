/*
 * Checks image loading in a feed card and in ImageFetcher used directly. Downloads are scaled to
 * fit the requested size without scaling up. They are kept in a memory cache for repeat requests
 * on the same fetcher, and stored on disk under a cache name that a new fetcher can read back.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cr.didi.didi.cache.ImageCache;
import cr.didi.didi.cache.ImageFetcher;
import cr.didi.didi.model.Feed;

public class ImageTest extends AppTestBase {
    /** A 64 x 64 PNG the backend serves. */
    private static final String BLUE = "http://api.example:26544/media/blue.png";

    private static int width(ImageView view) {
        Drawable drawable = view.getDrawable();
        // -1 marks a view with no bitmap drawable yet, so waits can compare widths without a null
        // check.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    @Test
    public void cardBannerIsDownloadedAndAMissingOneKeepsThePlaceholder() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        reportLocation(LAT, LNG);
        ListView list = main.findViewById(R.id.listViewFeed);
        // The nearest card has the blue banner (64 px); the next one, an event, has none.
        waitFor(() -> list.getAdapter().getItem(0) instanceof Feed && list.getChildCount() > 0
                && width(list.getChildAt(0).findViewById(R.id.imageViewCardHeader)) == 64);
        assertNull(((Feed) list.getAdapter().getItem(1)).getImage());
        list.setSelection(1);
        waitFor(() -> list.getFirstVisiblePosition() == 1);
        ImageView placeholder = list.getChildAt(0).findViewById(R.id.imageViewCardHeader);
        // The placeholder is the event_previous_image drawable, compared by its intrinsic width.
        assertEquals(main.getDrawable(R.drawable.event_previous_image).getIntrinsicWidth(), width(placeholder));
    }

    private static ImageFetcher fetcher(MainActivity context, int width, int height, String cache) {
        ImageFetcher fetcher = new ImageFetcher(context, width, height, false);
        // Each cache name is its own disk cache, so the small and large fetchers below do not read
        // each other's copies.
        fetcher.addImageCache(null, new ImageCache.ImageCacheParams(context, cache));
        return fetcher;
    }

    private static Bitmap load(ImageFetcher fetcher, ImageView view) {
        fetcher.loadImageAsync(BLUE, view);
        // Loading is asynchronous, so the view is polled until a drawable is set.
        waitFor(() -> view.getDrawable() != null);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void fetcherScalesToFitAndKeepsImagesInMemoryAndOnDisk() {
        MainActivity context = Robolectric.buildActivity(MainActivity.class).get();
        // 64 x 64 into 20 x 10 keeps the square: 10 x 10. A larger size never scales up.
        Bitmap small = load(fetcher(context, 20, 10, "small"), new ImageView(context));
        assertEquals("10x10", small.getWidth() + "x" + small.getHeight());
        // 100 x 100 is larger than 64 x 64, so the image stays 64 px high.
        assertEquals(64, load(fetcher(context, 100, 100, "large"), new ImageView(context)).getHeight());

        ImageFetcher fetcher = fetcher(context, 20, 10, "cache");
        Bitmap first = load(fetcher, new ImageView(context));
        ImageView again = new ImageView(context);
        fetcher.loadImageAsync(BLUE, again);
        // No wait here: a memory hit sets the same Bitmap object on the view during the call.
        assertSame(first, ((BitmapDrawable) again.getDrawable()).getBitmap());

        // A new fetcher with an empty memory finds the stored 10 px copy on disk, not a new 30 px download.
        ImageFetcher fresh = fetcher(context, 30, 30, "cache");
        ImageView view = new ImageView(context);
        assertEquals(10, load(fresh, view).getWidth());
    }
}
