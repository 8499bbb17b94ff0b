/*
 * Shows a leaderboard for the device's location, with a footer for the current user's own entry.
 * The activity hosts one retained fragment, found again by its tag. That fragment creates the
 * adapter, gives it itself as the listener and asks it once, in onCreate, to fetch the list from a
 * URL built from the coordinates. When the result arrives, onRankingLoaded fills the footer with
 * the user's name, rank and points.
 */
package cr.didi.didi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cr.didi.didi.adapter.RankingAdapter;
import cr.didi.didi.model.Ranking;
import cr.didi.didi.model.RankingResult;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.web.GetRanking;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class RankingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        FragmentManager fm = getFragmentManager();
        String fragmentName = "my_fragment";
        // Reusing the fragment by tag keeps a re-created activity from adding a duplicate fragment
        // and request.
        RankingFragment rankingFragment = (RankingFragment) fm.findFragmentByTag(fragmentName);
        if (rankingFragment == null) {
            rankingFragment = new RankingFragment();
            fm.beginTransaction().add(R.id.container, rankingFragment, fragmentName).commit();
        }

    }

    public static class RankingFragment extends Fragment implements GetRanking.GetRankingListener {
        private RankingAdapter mRankingAdapter;
        private View mRootView;
        private String mPointsText;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance is retained, so the adapter and the single request made by loadData
            // survive rotation. Only the views are rebuilt.
            setRetainInstance(true);
            ArrayList<Ranking> rankings = new ArrayList<Ranking>();
            // The fragment is passed to the adapter as the GetRanking listener, which is how
            // onRankingLoaded gets called.
            mRankingAdapter = new RankingAdapter(getActivity(), rankings, this);
            loadData();

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mRootView = inflater.inflate(R.layout.fragment_ranking, container, false);
            ListView listView = (ListView) mRootView.findViewById(R.id.listViewRanking);
            listView.setAdapter(mRankingAdapter);
            // The points label is read here and used later by onRankingLoaded, which prefixes it
            // to the experience value.
            mPointsText = getString(R.string.points);
            return mRootView;
        }

        private void loadData() {
            Location location = DiDiApplication.getLocation(getActivity());
            // With no location, no query can be built, so the screen closes.
            if (location == null) {
                getActivity().finish();
                return;
            }
            try {
                URI rankingURI = new URI(
                        "http",
                        "www.api.example:26544",
                        "/ladder",
                        "location=" + location.getLatitude() + "," + location.getLongitude(),
                        null);
                Prefs.log("RankingActivity", rankingURI.toASCIIString());
                // The adapter both downloads and holds the rankings; the fragment only builds the
                // URL.
                mRankingAdapter.loadData(rankingURI.toASCIIString(), true);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRankingLoaded(RankingResult result) {
            // The footer is part of the fragment's layout rather than a list row, so it stays
            // visible while the list scrolls.
            View footerView = mRootView.findViewById(R.id.layoutRankingFooter);
            ((TextView)footerView.findViewById(R.id.textViewName)).setText(result.getMe().getName());
            ((TextView)footerView.findViewById(R.id.textViewRank)).setText(String.valueOf(result.getMe().getRank()));
            ((TextView)footerView.findViewById(R.id.textViewPoints)).setText(mPointsText + result.getMe().getXp());
        }
    }
}
