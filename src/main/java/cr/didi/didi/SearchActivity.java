/*
 * Shows feed results for a text search entered in the action bar, narrowed by the user's current
 * location and the saved filters. The activity owns the menu's SearchView and the filter dialog,
 * and it forwards new search intents and filter changes to a retained SearchFragment. The fragment
 * subscribes to location updates while it is attached. A search made before any location is known
 * is held as pending, and the location callback sends it once a fix arrives. Each query becomes a
 * feed URI that is handed to a list adapter, which outlives rotations, and analytics sessions
 * follow the activity's start and stop.
 */
package cr.didi.didi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import cr.didi.didi.adapter.FeedAdapter;
import cr.didi.didi.dialog.FilterDialogFragment;
import cr.didi.didi.model.Feed;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.util.ly.count.android.api.Countly;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchActivity extends Activity implements FilterDialogFragment.OnChangeListener {

    private SearchFragment mSearchFragment;
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; requesting one after the
        // content is set throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_search);
        FragmentManager fm = getFragmentManager();
        // Reuses the fragment found by tag after a recreation, so its queries, adapter and
        // location subscription are kept.
        mSearchFragment = (SearchFragment)fm.findFragmentByTag("my_fragment");
        if (mSearchFragment == null) {
            mSearchFragment = new SearchFragment();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.container, mSearchFragment, "my_fragment");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Countly.sharedInstance().onStart();
    }

    @Override
    public void onStop()
    {
        Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // The search view's inner text field has no public id, so it is looked up by its framework
        // name to recolor the typed text and the hint.
        int autoCompleteTextViewID = getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = searchView.findViewById(autoCompleteTextViewID);
        searchTextView.setTextColor(getResources().getColor(R.color.didi_blue));
        searchTextView.setHintTextColor(getResources().getColor(R.color.didi_blue));

        // Kept for onNewIntent, which reaches the search view through it and so expects the menu
        // to have been created already.
        mMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
            filterDialogFragment.show(getFragmentManager(), "FilterDialogFragment");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MenuItem searchButton = mMenu.findItem(R.id.action_search);
        SearchView searchView = (SearchView)searchButton.getActionView();
        searchView.onActionViewCollapsed();
        // Replacing the stored intent matters because the fragment reads getIntent() again each
        // time its view is rebuilt.
        setIntent(intent);
        mSearchFragment.handleIntent(intent);
    }

    // OnChangeListener interface

    @Override
    public void onFilterChanged() {
        // Runs the current query again so the URI picks up the new filter terms.
        mSearchFragment.doQuery();
    }

    public static class SearchFragment extends Fragment {
        private FeedAdapter mFeedAdapter;
        private FusedLocationProviderClient mLocationClient;
        private LocationCallback mLocationCallback;
        private String mCurrentQuery;
        private String mPendingQuery;

        public SearchFragment() {
            super();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retention keeps the adapter and its loaded results, as well as the current and
            // pending queries, across rotations, which is why the adapter is built once here
            // rather than in onCreateView.
            setRetainInstance(true);
            ArrayList<Feed> feedItems = new ArrayList<Feed>();
            mFeedAdapter = new FeedAdapter(getActivity(), feedItems, 20, 20);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listViewFeed = (ListView)inflater.inflate(R.layout.fragment_search, container, false);
            listViewFeed.setAdapter(mFeedAdapter);
            // Runs on every view creation, including after rotation, using whatever intent the
            // activity currently holds.
            handleIntent(getActivity().getIntent());
            return listViewFeed;
        }

        @Override
        public void onAttach(Activity activity) {
            // Runs on each attach, including the re-attach of the retained instance; the
            // registration made here is removed in onDetach.
            super.onAttach(activity);

            // Create the location client and the LocationRequest object
            mLocationClient = LocationServices.getFusedLocationProviderClient(activity);
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Set the update interval to 3 seconds
            locationRequest.setInterval(3000);
            // Set the fastest update interval to half a second
            locationRequest.setFastestInterval(500);

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) return;

                    // Only the first non-null fix in a batch is used: it becomes the
                    // application-wide location, and a pending query is promoted to current and
                    // sent once. Later fixes keep refreshing the stored location without running
                    // the search again.
                    for (Location location : locationResult.getLocations()) {
                        if (location == null) continue;

                        DiDiApplication.setLocation(getActivity(), location);
                        if (mPendingQuery != null) {
                            mCurrentQuery = mPendingQuery;
                            mPendingQuery = null;
                            doQuery();
                        }
                        break;
                    }
                }
            };

            try {
                // A null looper means the callback runs on the calling thread's looper, here the
                // main thread, which is the same thread as the UI code that sets the query fields.
                mLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null);

            } catch (SecurityException ex) {
                // Without location permission no updates arrive, so a pending query is never sent;
                // the failure is only logged.
                Prefs.log("Exc", ex.toString());
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mLocationClient.removeLocationUpdates(mLocationCallback);
        }

        private void doQuery() {
            // A filter change before any search has run has no query to send.
            if (mCurrentQuery == null) return;
            Location location = DiDiApplication.getLocation(getActivity());
            if (location == null) {
                // With no stored location, the screen closes instead of sending a query.
                getActivity().finish();
                return;
            }

            // Counted once for each query sent, including the ones run again after filter changes.
            Countly.sharedInstance().recordEvent("InputBuscar", 1);

            String uri = "";
            try {
                // The multi-argument URI constructor quotes illegal characters, and toASCIIString
                // percent-encodes non-ASCII ones. The query is form-encoded on its own, so "&", "="
                // and "+" stay part of it: "café & bar" gives something like
                // location=9.93,-84.08 and the filter terms, then &query=caf%C3%A9+%26+bar.
                uri = new URI("http", "www.feed-api.example:26544", "/feed", "location=" + location.getLatitude() + "," + location.getLongitude() +
                        FilterDialogFragment.buildQueryFilter(getActivity(), null), null).toASCIIString() +
                        "&query=" + URLEncoder.encode(mCurrentQuery, "UTF-8");
                Prefs.log("Search:", uri);
                mFeedAdapter.loadData(uri, null, true);
            }
            catch (URISyntaxException | UnsupportedEncodingException e) {
                // If the URI cannot be built, the error is only printed and the list keeps its
                // previous results.
                e.printStackTrace();
            }
        }

        private void handleIntent(Intent intent) {
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                // Trimming first makes " coffee " and "coffee" the same query for both the title
                // and the repeat check.
                query = query.trim();
                // The title is set before the location check so it shows while the search waits
                // for a fix, and before the same-query check so a recreated screen shows it too.
                getActivity().setTitle(getResources().getString(R.string.results_for) + " " + query);
                // Repeating the current query, as happens when the view is rebuilt after rotation,
                // keeps the retained adapter's results instead of loading them again.
                if (query.equals(mCurrentQuery)) return;

                if (DiDiApplication.getLocation(getActivity()) == null) {
                    // Only the latest search waits: a second search made before the first fix
                    // replaces the pending query.
                    mPendingQuery = query;
                    return;
                }

                mCurrentQuery = query;
                doQuery();
            }
        }
    }
}
