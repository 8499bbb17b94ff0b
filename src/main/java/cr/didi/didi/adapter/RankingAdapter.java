/*
 * Shows a ranked list of users with name, points and rank, as a paged list that fetches more rows
 * as the user scrolls. It pages the same way as the other list adapters here. loadData requests
 * entries from an offset equal to those held, onRankingLoaded appends the top entries and keeps
 * the result's total, and a trailing loading row triggers the next page. Each non-null result is
 * also passed on to the listener given to the constructor.
 */
package cr.didi.didi.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cr.didi.didi.R;
import cr.didi.didi.model.Ranking;
import cr.didi.didi.model.RankingResult;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.web.GetRanking;

import java.util.ArrayList;

public class RankingAdapter extends EndlessAdapter<Ranking> implements GetRanking.GetRankingListener {
    private RankingResult mLastResult;
    /**
     * An outside listener that also receives each non-null result, after its entries are appended.
     */
    private GetRanking.GetRankingListener mListener;
    private GetRanking mGetRanking;

    public RankingAdapter(Activity context, ArrayList<Ranking> entries, GetRanking.GetRankingListener listener) {
        super(context, entries);
        mListener = listener;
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

        // The trailing row uses the empty layout only when no entries are held and no load runs,
        // and the loading layout otherwise. Binding it while idle and below the total requests the
        // next page.
        if (position >= count) {
            final View v;
            if (count == 0 && !mLoading) {
                v = mLayoutInflater.inflate(R.layout.fragment_list_empty, null);
            }
            else {
                v = mLayoutInflater.inflate(R.layout.fragment_list_loading, null);

                if (!mLoading) {
                    if (mLastResult != null && mEntries.size() < mLastResult.getTotal()) {
                        loadData(mUrl, false);
                    }
                }
            }

            return v;
        }

        ViewHolder viewHolder;

        // Untagged empty and loading rows are not reused as ranking cards.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mLayoutInflater.inflate(R.layout.fragment_ranking_card, null);
            viewHolder = new ViewHolder();
            viewHolder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            viewHolder.textViewPoints = (TextView) convertView.findViewById(R.id.textViewPoints);
            viewHolder.textViewRank = (TextView) convertView.findViewById(R.id.textViewRank);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Ranking item = mEntries.get(position);
        // Ranking rows have no click handling, so only the text is bound.
        loadUI(item, viewHolder);

        return convertView;
    }

    private void loadUI(Ranking item, ViewHolder viewHolder) {
        viewHolder.textViewName.setText(item.getName());
        // The points label resource is followed directly by the XP value, with nothing added
        // between them.
        viewHolder.textViewPoints.setText(mContext.getString(R.string.points) + item.getXp());
        // Converted to a string because setText with an int would treat the rank as a resource id.
        viewHolder.textViewRank.setText(String.valueOf(item.getRank()));
    }

    @Override
    public void onRankingLoaded(RankingResult result) {
        mLoading = false;
        mLastResult = result;

        if (result != null) {
            mEntries.addAll(result.getTop());
            // Called only for a non-null result; a null result refreshes the list without
            // notifying the listener.
            mListener.onRankingLoaded(result);
        }

        notifyDataSetChanged();
    }

    public void loadData(String url, boolean clean) {
        mLoading = true;
        mUrl = url;

        if (clean) {
            mEntries = new ArrayList<Ranking>();
            notifyDataSetChanged();
        }

        // The base URL must already hold a query string; the offset is the entry count, 0 after a
        // clean load.
        url = url + "&start=" + mEntries.size();

        // Cancels a still-running earlier request so only the newest one is left running.
        if (mGetRanking != null && mGetRanking.getStatus() == AsyncTask.Status.RUNNING) {
            mGetRanking.cancel(true);
        }

        mGetRanking = new GetRanking(url, Prefs.getString(mContext, "login_cookie", ""), this);
        mGetRanking.execute();
    }

    @SuppressWarnings("unused")
	private class ViewHolder {
        public TextView textViewPoints;
        public TextView textViewRank;
        public TextView textViewName;
    }
}
