/*
 * Shows a user's history as a paged list that fetches more entries as the user scrolls to the end.
 * loadData builds a request whose start offset equals the number of entries already held and runs
 * a GetHistory task. onHistoryLoaded appends that page, keeps the result and refreshes the list.
 * getCount adds a trailing loading row while fewer entries than the result's total are held, and
 * getView, when it binds that row and nothing is loading, calls loadData again, so each scroll to
 * the bottom pulls the next page. Rows whose action is "view" open place details when tapped.
 */
package cr.didi.didi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cr.didi.didi.PlaceDetailsActivity;
import cr.didi.didi.R;
import cr.didi.didi.model.History;
import cr.didi.didi.model.HistoryResult;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.web.GetHistory;

import java.util.ArrayList;

public class HistoryAdapter extends EndlessAdapter<History> implements GetHistory.GetHistoryListener {
    /**
     * Most recent response; its total decides whether a loading row follows the entries. It is
     * null before the first response and after a null result.
     */
    private HistoryResult mLastResult;
    /**
     * The request in flight, kept so a newer loadData call can cancel it.
     */
    private GetHistory mGetHistory;

    public HistoryAdapter(Activity context, ArrayList<History> entries) {
        super(context, entries);
    }

    @Override
    public int getCount() {
        if (mLastResult == null || mEntries.size() >= mLastResult.getTotal()) {
            return super.getCount();
        }

        // One extra row for the loading indicator while more pages remain
        return mEntries.size() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int count = mEntries.size();

        // Positions past the data are the trailing row. It uses the empty layout only when nothing
        // is held and no load runs, and the loading layout otherwise. Example: a total of 45 with
        // 20 entries held gives a count of 21, and position 20 lands here.
        if (position >= count) {
            final View v;
            if (count == 0 && !mLoading) {
                v = mLayoutInflater.inflate(R.layout.fragment_list_empty, null);
            }
            else {
                v = mLayoutInflater.inflate(R.layout.fragment_list_loading, null);

                // The mLoading check stops repeated binds of the loading row from firing duplicate
                // requests. With 20 of 45 held, this asks for start=20.
                if (!mLoading) {
                    if (mLastResult != null && mEntries.size() < mLastResult.getTotal()) {
                        loadData(mUrl, false);
                    }
                }
            }

            return v;
        }

        ViewHolder viewHolder;

        // Empty and loading rows are inflated without a tag, so a recycled one of those is
        // replaced by a fresh card instead of being cast to ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.fragment_history_card, null);
            viewHolder = new ViewHolder();
            viewHolder.relativeLayoutHistory = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutHistory);
            viewHolder.imageViewType = (ImageView) viewHolder.relativeLayoutHistory.findViewById(R.id.imageViewType);
            viewHolder.textViewHistoryTime = (TextView) viewHolder.relativeLayoutHistory.findViewById(R.id.textViewHistoryTime);
            viewHolder.textViewHistoryTitle = (TextView) viewHolder.relativeLayoutHistory.findViewById(R.id.textViewHistoryTitle);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final History item = mEntries.get(position);
        loadUI(item, viewHolder);
        loadEvents(item, viewHolder);

        return convertView;
    }

    private void loadEvents(final History item, ViewHolder viewHolder) {
        // Only "view" entries are tappable and open the place details screen with the entry's id.
        // Other entries clear the listener so a recycled row does not keep the previous item's
        // action.
        if (item.getAction().equals("view")) {
            viewHolder.relativeLayoutHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, PlaceDetailsActivity.class);
                    intent.putExtra("extra_place_id", item.getId());
                    mContext.startActivity(intent);
                }
            });
        }
        else {
            viewHolder.relativeLayoutHistory.setOnClickListener(null);
        }
    }

    private void loadUI(History item, ViewHolder viewHolder) {
        viewHolder.imageViewType.setImageResource(item.getImageTypeId());
        viewHolder.textViewHistoryTime.setText(item.getTime(mContext));
        viewHolder.textViewHistoryTitle.setText(item.getTitle(mContext));
    }

    @Override
    public void onHistoryLoaded(HistoryResult result) {
        // Clearing the flag before notifying lets the next bind of the loading row request the
        // following page. A null result still refreshes the list but leaves mLastResult null, so
        // no further page is requested automatically.
        mLoading = false;
        mLastResult = result;

        if (result != null) {
            mEntries.addAll(result.getItems());
        }

        notifyDataSetChanged();
    }

    public void loadData(String url, boolean clean) {
        // Marked as loading first so getView shows the loading row and does not start another
        // request.
        mLoading = true;
        mUrl = url;

        // A clean load replaces the list, so the offset below restarts at 0.
        if (clean) {
            mEntries = new ArrayList<History>();
            notifyDataSetChanged();
        }

        // The base URL must already carry a query string, since the offset is appended with '&'.
        url = url + "&start=" + mEntries.size();

        // Cancels a still-running earlier request so only the newest one is left running.
        if (mGetHistory != null && mGetHistory.getStatus() == AsyncTask.Status.RUNNING) {
            mGetHistory.cancel(true);
        }

        mGetHistory = new GetHistory(mContext, url, Prefs.getString(mContext, "login_cookie", ""), this);
        mGetHistory.execute();
    }

    /**
     * Child views are looked up once per inflated card and stored as its tag, so rebinding a
     * recycled card skips findViewById.
     */
    @SuppressWarnings("unused")
	private class ViewHolder {
        public ImageView imageViewType;
        public TextView textViewHistoryTitle;
        public TextView textViewHistoryTime;
        public RelativeLayout relativeLayoutHistory;
    }
}
