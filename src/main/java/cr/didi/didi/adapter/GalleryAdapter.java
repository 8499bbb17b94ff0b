/*
 * Shows gallery images as rows of thumbnails in an endless list, where each entry is one row's
 * list of items laid out side by side. Paging counts items, not rows. loadData sends the count of
 * items held as the start offset, and onGalleryLoaded appends the returned rows and keeps the
 * result, whose total decides whether the footer asks for more. Thumbnails come from the thumbnail
 * fetcher; tapping one opens a dialog that loads the full image through the main fetcher.
 */
package cr.didi.didi.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cr.didi.didi.R;
import cr.didi.didi.dialog.ImageDialogFragment;
import cr.didi.didi.model.GalleryItem;
import cr.didi.didi.model.GalleryResult;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.web.GetGallery;

import java.util.ArrayList;

public class GalleryAdapter extends EndlessAdapter<ArrayList<GalleryItem>> implements GetGallery.GetGalleryListener {

    private GetGallery mGetGallery;

    private GalleryResult mLastResult;

    public GalleryAdapter(Activity context, ArrayList<ArrayList<GalleryItem>> entries) {
        // Requests both fetchers, with the column count taken from a resource, so each thumbnail
        // is screen width divided by columns.
        super(context, entries, true, true, context.getResources().getInteger(R.integer.gallery_columns));
    }

    @Override
    public int getCount() {
        int entriesNumber = mEntries.size();

        // While fewer items are held than the last result's total there is a footer row.
        // Otherwise the base rule applies.
        if (mLastResult != null && getItemsCount() < mLastResult.getTotal())
            return entriesNumber + 1;

        return super.getCount();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int entriesNumber = mEntries.size();

        if (position >= entriesNumber) {
            View view;

            // With no rows and no load running the footer is the empty view; otherwise it is the
            // loading view.
            if (entriesNumber == 0 && !mLoading) {
                view = mLayoutInflater.inflate(R.layout.fragment_list_empty, null);
            } else {
                view = mLayoutInflater.inflate(R.layout.fragment_list_loading, null);

                // The next page is requested only after a result has arrived and fewer items are
                // held than its total; mLoading blocks repeat requests from redraws.
                if (!mLoading && mLastResult != null && getItemsCount() < mLastResult.getTotal())
                    loadData(mUrl, false);
            }

            return view;
        }

        ViewHolder viewHolder;

        // Footer views carry no tag, so only tagged row views are reused.
        if ((convertView == null) || (convertView.getTag() == null)) {
            convertView = mLayoutInflater.inflate(R.layout.fragment_gallery_card, null);

            viewHolder = new ViewHolder();
            viewHolder.linearLayoutGallery = (LinearLayout) convertView.findViewById(R.id.linearLayoutGallery);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ArrayList<GalleryItem> entry = mEntries.get(position);

        loadUI(entry, viewHolder);

        return convertView;
    }

    private void loadUI(ArrayList<GalleryItem> entry, ViewHolder viewHolder) {
        // The row is rebuilt on every bind, dropping the image views a recycled row still holds.
        viewHolder.linearLayoutGallery.removeAllViews();

        // Each thumbnail is 20 pixels smaller than its column with 5-pixel margins and equal
        // weight; a 360-pixel column gives 340 by 340 images.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mThumbnailImageSize - 20, mThumbnailImageSize - 20, 1);
        params.setMargins(5, 5, 5, 5);

        for (final GalleryItem item : entry) {
            ImageView imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(params);
            // The placeholder shows until the async thumbnail load replaces it.
            imageView.setImageResource(R.drawable.product_previous_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageDialogFragment.newInstance(item.getUrl(), mFetcher).show(((Activity) mContext).getFragmentManager(), "ImageDialogFragment");
                }
            });

            mThumbnailFetcher.loadImageAsync(item.getUrl(), imageView);

            viewHolder.linearLayoutGallery.addView(imageView);
        }
    }

    @Override
    public void onGalleryLoaded(GalleryResult result) {
        mLoading = false;
        mLastResult = result;

        // A null result keeps the rows, but mLastResult becomes null. getCount then falls back to
        // the base rule, which here gives a footer only while the list is empty or loading, since
        // this adapter never sets mNextToken.
        if (mLastResult != null)
            mEntries.addAll(mLastResult.getItems());

        notifyDataSetChanged();
    }

    public void loadData(String url, boolean cleanCachedData) {
        mLoading = true;
        mUrl = url;

        if (cleanCachedData) {
            // A clean reload swaps in a new empty list and redraws before the offset is computed.
            mEntries = new ArrayList<>();
            notifyDataSetChanged();
        }

        // The offset is read after an optional clean, so a clean reload starts at 0. With 12
        // items held (4 rows of 3) it appends "&start=12".
        url += "&start=" + getItemsCount();

        // An earlier request that is still running is cancelled before the new one starts.
        if (mGetGallery != null && mGetGallery.getStatus() == AsyncTask.Status.RUNNING)
            mGetGallery.cancel(true);

        mGetGallery = new GetGallery(url, Prefs.getString(mContext, "login_cookie", ""), mColumns, this);
        mGetGallery.execute();
    }

    /**
     * The items held across all rows; the server's start and total count items, not rows.
     */
    private int getItemsCount() {
        int count = 0;
        for (ArrayList<GalleryItem> row : mEntries)
            count += row.size();
        return count;
    }

    private class ViewHolder {
        public LinearLayout linearLayoutGallery;
    }
}
