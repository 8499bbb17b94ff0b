/*
 * Shows the details of one place. The activity hosts a retained fragment that fetches the place by
 * id, then fills a map, a header with vote, favorite, call and ride-request controls, and a list
 * whose adapter switches between more-info, product, promotion, event and gallery content. loadUI
 * is the meeting point: onCreateOptionsMenu, onMapReady and onPlaceLoaded all call it, and it
 * returns early until the map, the loaded place and both menu action providers exist, so whichever
 * of them arrives last triggers the real build. The tab strip exists twice, once inside the list
 * header and once pinned above the list, and both copies are kept in step in scroll offset, style
 * and visibility.
 */
package cr.didi.didi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.uber.sdk.android.rides.RideParameters;
import com.uber.sdk.android.rides.RideRequestButton;
import com.uber.sdk.rides.client.ServerTokenSession;

import cr.didi.didi.adapter.FeedAdapter;
import cr.didi.didi.adapter.GalleryAdapter;
import cr.didi.didi.adapter.MoreInfoAdapter;
import cr.didi.didi.dialog.BrokenLinkDialogFragment;
import cr.didi.didi.dialog.InfoDialogFragment;
import cr.didi.didi.dialog.ProgressDialogFragment;
import cr.didi.didi.model.Place;
import cr.didi.didi.model.TaxiResult;
import cr.didi.didi.util.GoogleMapFragment;
import cr.didi.didi.util.ObservableScrollView;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.util.ly.count.android.api.Countly;
import cr.didi.didi.web.CreateReport;
import cr.didi.didi.web.DownVotePlace;
import cr.didi.didi.web.FavoritePlace;
import cr.didi.didi.web.LoadPlaceData;
import cr.didi.didi.web.UpVotePlace;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the details fragment and handles the callbacks that arrive at activity level. It hands the
 * map and the menu action providers to the fragment, and it files broken-link reports.
 */
public class PlaceDetailsActivity extends Activity implements
        GoogleMapFragment.OnGoogleMapFragmentListener,
        BrokenLinkDialogFragment.OnBrokenLinkListener {

    /**
     * Looked up by the tag "my_fragment" when the activity is recreated, so the retained instance
     * and its loaded place are reused rather than a second fragment being stacked in the
     * container.
     */
    private PlaceDetailsFragment mPlaceDetailsFragment;

    /**
     * Carries a plain-text summary of the place. It stays null until onCreateOptionsMenu runs, and
     * loadUI returns early while it is null.
     */
    private ShareActionProvider mShareActionProvider;
    /**
     * Also a ShareActionProvider, but loadUI gives it an ACTION_VIEW intent with a directions URL,
     * so it offers the apps that can open that URL rather than sharing apps.
     */
    private ShareActionProvider mNavigateActionProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_details);

        FragmentManager fm = getFragmentManager();
        // On a fresh start nothing is found, so a new fragment is added below. After recreation
        // the retained fragment is returned, and adding another would show two copies.
        mPlaceDetailsFragment = (PlaceDetailsFragment) fm.findFragmentByTag(
                "my_fragment");

        if (mPlaceDetailsFragment == null) {
            mPlaceDetailsFragment = new PlaceDetailsFragment();
            fm.beginTransaction().add(
                    R.id.container, mPlaceDetailsFragment, "my_fragment").commit();
        }

        // commit() only schedules the transaction, so for a new fragment onAttach, and the
        // loadData it calls, run after this assignment and see the id. Without the extra the id
        // stays null and is concatenated as the text "null" into the query.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPlaceDetailsFragment.mPlaceId = extras.getString("extra_place_id");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics sessions are paired with visibility, starting here and ending in onStop before
        // the activity is stopped.
        Countly.sharedInstance().onStart();
    }

    @Override
    public void onStop() {
        Countly.sharedInstance().onStop();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.place_details, menu);

        // The cast requires the menu item to declare a ShareActionProvider as its action provider;
        // any other provider throws here.
        mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.action_share).getActionProvider();
        // Separate history files keep the ranking of apps picked for sharing apart from the
        // ranking of apps picked for navigation.
        mShareActionProvider.setShareHistoryFileName("share.xml");

        mNavigateActionProvider = (ShareActionProvider) menu.findItem(R.id.action_navigate).getActionProvider();
        mNavigateActionProvider.setShareHistoryFileName("navigate.xml");

        // The menu can be created after the place and the map are ready. This call covers that
        // ordering, because loadUI only does its work once both providers are set.
        mPlaceDetailsFragment.loadUI();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps are only counted for analytics. The item is not consumed; the return value comes
        // from the super call.
        switch (item.getItemId()) {
            case R.id.action_navigate:
                Countly.sharedInstance().recordEvent("TapMenuExportActions", 1);
                break;

            case R.id.action_share:
                Countly.sharedInstance().recordEvent("TapMenuShareActions", 1);
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Storing the map before calling loadUI matters because the map is one of its gates. If
        // the place has not loaded yet, the call returns early and onPlaceLoaded builds the UI
        // later.
        mPlaceDetailsFragment.mMap = map;
        mPlaceDetailsFragment.loadUI();
    }

    /**
     * Sends a broken-link report with the saved login cookie, or an empty string when there is
     * none. A result of -1 means success and brings a thank-you dialog. Any other result is passed
     * as the text resource of an error dialog, so the server task is expected to return a string
     * resource id on failure.
     */
    @Override
    public void onBrokenLink(String type, String text) {
        CreateReport createReport = new CreateReport(
                Prefs.getString(this, "login_cookie", ""),
                type,
                text,
                new CreateReport.CreateReportListener() {

                    @Override
                    public void onCreateReport(TaxiResult result) {
                        if (result.getResult() != -1) {
                            mPlaceDetailsFragment.showErrorDialog(
                                    result.getResult(), R.string.error);
                        }
                        else {
                            mPlaceDetailsFragment.showInfoDialog(-1, R.string.thanks);
                        }
                    }
                });
        // Runs the report asynchronously; the dialog is shown from the listener when the result
        // arrives.
        createReport.execute();
    }

    /**
     * Owns all place state and views. The fragment is retained, so its fields outlive activity
     * recreation while its views are inflated again. The place is loaded once per attach, and the
     * UI is built only when loadUI's gates are all met.
     */
    public static class PlaceDetailsFragment extends Fragment
            implements ObservableScrollView.ScrollViewListener,
                       LoadPlaceData.OnPlaceLoadedListener {

        /**
         * Set by the activity in onMapReady; until then loadUI does nothing.
         */
        private GoogleMap mMap;

        /**
         * Shown in onAttach and dismissed only at the end of a complete loadUI. If the load or the
         * location fails, the activity finishes instead.
         */
        private ProgressDialogFragment mProgressDialog;

        /**
         * The list header: a map area on top and the tab strip scroll view at its bottom. It also
         * holds the vote, favorite, call, address and ride controls.
         */
        private View mViewHeader;
        private ListView mListView;
        /**
         * The tab strip copy that scrolls away with the list header.
         */
        private ObservableScrollView mObservableScrollViewHeader;
        /**
         * The pinned copy laid over the top of the list. It is shown in place of the header copy
         * once the header's map area has scrolled out of view.
         */
        private ObservableScrollView mObservableScrollViewLayout;

        /**
         * Written by the activity before attach and used by every request this fragment makes.
         */
        private String mPlaceId;
        /**
         * Null until onPlaceLoaded. The vote and favorite handlers change its counts and flags in
         * place.
         */
        private Place mPlace;
        /**
         * Reassigned on every loadFeedbackUI call. The click handlers spin these icons while their
         * requests are pending.
         */
        private ImageView mImageViewDownVotes;
        private ImageView mImageViewUpVotes;
        private ImageView mImageViewFavorites;

        /**
         * Created in loadUI. The list shows one adapter at a time, and the tab handlers find the
         * current one by comparing the wrapped adapter against these fields.
         */
        private MoreInfoAdapter mMoreInfoAdapter;
        private FeedAdapter mProductAdapter;
        private FeedAdapter mPromotionAdapter;
        private FeedAdapter mEventAdapter;
        private GalleryAdapter mGalleryAdapter;

        /**
         * A re-entry guard for mirroring scroll. It is cleared while one strip copy is scrolled to
         * match the other, so the copy's own scroll report cannot echo back.
         */
        private boolean mInterceptScroll;
        /**
         * True while the pinned copy is visible. The fragment is retained, so onCreateView reads
         * the previous value after recreation.
         */
        private boolean mIsStuck;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining keeps the loaded place, adapters and flags across configuration changes;
            // only the views are rebuilt.
            setRetainInstance(true);
            // Starts true so the first scroll of either strip copy is mirrored.
            mInterceptScroll = true;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The progress dialog is shown and the fetch started on attach, before any view
            // exists. The result arrives in onPlaceLoaded, which then calls loadUI.
            mProgressDialog = ProgressDialogFragment.newInstance(R.string.loading);
            mProgressDialog.show(getFragmentManager(), "progress");

            loadData();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_place_details,
                    container,
                    false);

            // The header is inflated without a parent because the ListView attaches it itself
            // through addHeaderView.
            mListView = (ListView) view.findViewById(R.id.listViewPlaceDetails);
            mViewHeader = inflater.inflate(R.layout.fragment_place_details_header, null);
            mObservableScrollViewHeader = (ObservableScrollView) mViewHeader.findViewById(R.id.observableScrollViewHeader);
            mObservableScrollViewLayout = (ObservableScrollView) view.findViewById(R.id.observableScrollViewLayout);

            // On first creation mIsStuck is false, so only the header copy shows. After recreation
            // the pinned copy stays visible if the fragment was stuck before.
            if (!mIsStuck) {
                mObservableScrollViewLayout.setVisibility(View.INVISIBLE);
            }
            // Both copies report to onScrollChanged, which mirrors each copy's offset onto the
            // other.
            mObservableScrollViewHeader.setScrollViewListener(this);
            mObservableScrollViewLayout.setScrollViewListener(this);

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // With no children there is nothing to measure yet.
                    if (visibleItemCount == 0) {
                        return;
                    }
                    boolean mustStick;

                    // If the first visible child is not the header, the header has scrolled fully
                    // off, so the strip must be pinned. Otherwise the header's top is minus the
                    // scrolled amount, and the map part is the header height minus the strip
                    // height. For example, with a header 600 tall, a strip 100 tall and a map 500
                    // tall, a top of -450 gives 50 and nothing is pinned, while a top of -520
                    // gives -20 and the strip is pinned.
                    if (view.getChildAt(0) != mViewHeader) {
                        mustStick = true;
                    }
                    else {
                        int hiddenY = mViewHeader.getTop();
                        int headerHeight = mObservableScrollViewHeader.getMeasuredHeight();
                        int mapHeight = mViewHeader.getMeasuredHeight() - headerHeight;

                        if (mapHeight + hiddenY >= 0) {
                            mustStick = false;
                        }
                        else {
                            mustStick = true;
                        }
                    }

                    // The views are swapped only when the state changes, not on every scroll
                    // event. The offset is copied first, so the strip's content does not jump when
                    // the other copy takes over.
                    if (mustStick && !mIsStuck) {
                        mIsStuck = true;
                        mObservableScrollViewLayout.setScrollY(mObservableScrollViewHeader.getScrollY());
                        mObservableScrollViewHeader.setVisibility(View.INVISIBLE);
                        mObservableScrollViewLayout.setVisibility(View.VISIBLE);
                    }
                    else if (!mustStick && mIsStuck) {
                        mIsStuck = false;
                        mObservableScrollViewHeader.setScrollY(mObservableScrollViewLayout.getScrollY());
                        mObservableScrollViewLayout.setVisibility(View.INVISIBLE);
                        mObservableScrollViewHeader.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Once a header is added, getAdapter returns a HeaderViewListAdapter wrapping whatever
            // adapter is set. The tab handlers cast to that class.
            mListView.addHeaderView(mViewHeader);

            // An empty placeholder lets the header render before the place loads. loadUI later
            // replaces it with the more-info adapter.
            ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(getActivity(), R.layout.fragment_list_empty);
            mListView.setAdapter(emptyAdapter);

            return view;
        }

        @Override
        public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
            // While the flag is false, a scroll report that the mirrored view raises from inside
            // scrollTo does nothing, so the two copies do not bounce offsets back and forth.
            // Restoring the flag afterwards re-enables mirroring for the next user scroll.
            if (mInterceptScroll) {
                mInterceptScroll = false;
                if (scrollView == mObservableScrollViewHeader) {
                    mObservableScrollViewLayout.scrollTo(x, y);
                }
                else if (scrollView == mObservableScrollViewLayout) {
                    mObservableScrollViewHeader.scrollTo(x, y);
                }
                mInterceptScroll = true;
            }
        }

        @Override
        public void onPlaceLoaded(Place place) {
            // A null place means the load failed, so the screen is closed rather than left empty.
            if (place == null) {
                getActivity().finish();
                return;
            }

            // Sets the gate that loadUI checks; the map and the menu may still be missing, in
            // which case their own callbacks finish the build.
            mPlace = place;
            loadUI();
        }

        /**
         * Fetches the place by id together with the device location. Without a location the
         * activity finishes. The multi-argument URI constructor escapes characters that are
         * illegal in the query, and toASCIIString also escapes non-ASCII ones.
         */
        private void loadData() {
            Location location = DiDiApplication.getLocation(getActivity());
            if (location == null) {
                getActivity().finish();
                return;
            }

            try {
                URI uri = new URI(
                        "http",
                        "api.example:26544",
                        "/item",
                        "id=oid" + mPlaceId +
                                "&location=" + location.getLatitude() + "," +
                                             + location.getLongitude(),
                        null);
                Prefs.log("PlaceActivity", uri.toASCIIString());

                LoadPlaceData loadPlaceData = new LoadPlaceData(
                        getActivity(),
                        uri.toASCIIString(),
                        Prefs.getString(getActivity(), "login_cookie", ""),
                        this);
                loadPlaceData.execute();
            }
            catch (URISyntaxException exp) {
                exp.printStackTrace();
            }
        }

        /**
         * Can be called several times. Each call returns early until the map, the place, the
         * activity and both providers exist, and only a call with all of them present builds the
         * screen. The activity is captured once as final because the click listeners set below use
         * it later.
         */
        private void loadUI() {
            final PlaceDetailsActivity activity = (PlaceDetailsActivity) getActivity();
            if (mMap == null ||
                mPlace == null ||
                activity == null ||
                activity.mShareActionProvider == null ||
                activity.mNavigateActionProvider == null) {
                return;
            }
            // getName is passed to setTitle as-is.
            activity.setTitle(mPlace.getName());

            // The share intent carries the summary built by getShareText.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
            activity.mShareActionProvider.setShareIntent(shareIntent);

            final LatLng location = new LatLng(
                    mPlace.getLatitude(),
                    mPlace.getLongitude());
            // A directions URL to the place's coordinates. Because it is an ACTION_VIEW intent,
            // the navigate provider lists the apps that can open it.
            String navigateUrl =
                    "http://maps.google.com/maps?daddr=" +
                            location.latitude + "," +
                            location.longitude;
            Intent navigateIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(navigateUrl));
            activity.mNavigateActionProvider.setShareIntent(navigateIntent);

            // The camera jumps to the place first and then animates to zoom 14.
            mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(location)
                    .zoom(14)
                    .build();

            mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map))
                    .position(location));

            mMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(cameraPosition));
            // With gestures off the map acts as a fixed preview; a tap on the marker opens
            // directions instead.
            mMap.getUiSettings().setAllGesturesEnabled(false);
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "http://maps.google.com/maps?daddr=" +
                                            location.latitude + "," +
                                            location.longitude));
                    startActivity(intent);
                    // Returning false leaves the map's default marker handling in place as well as
                    // starting the directions intent.
                    return false;
                }
            });

            ((ImageView) mViewHeader.findViewById(R.id.imageViewPlaceDetailsType)).setImageResource(mPlace.getTypeImageId());
            TextView textViewPlaceDetailsType = ((TextView) mViewHeader.findViewById(R.id.textViewPlaceDetailsType));
            textViewPlaceDetailsType.setText(mPlace.getTypeName());
            textViewPlaceDetailsType.setTextColor(getResources().getColor(mPlace.getTypeColor()));

            ((TextView) mViewHeader.findViewById(R.id.textViewPlaceDetailsDescription)).setText(mPlace.getDescription());

            // Fills the counts and icons, and stores the icon views that the vote and favorite
            // handlers animate.
            loadFeedbackUI();

            ((TextView) mViewHeader.findViewById(R.id.textViewAddress)).setText(mPlace.getAddress());

            mViewHeader.findViewById(R.id.relativeLayoutBrokenLink).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BrokenLinkDialogFragment brokenLinkDialogFragment = new BrokenLinkDialogFragment();
                    brokenLinkDialogFragment.show(getFragmentManager(), "brokenLink");
                }
            });

            // The location is captured once. The vote, favorite and feed requests all use this
            // snapshot.
            final Location userLocation = DiDiApplication.getLocation(getActivity());
            // Down-vote toggle. It needs a login cookie, otherwise only an error dialog appears.
            // The counts update locally right away, before the server answers; the callback only
            // stops the spinner and its result is not used.
            mViewHeader.findViewById(R.id.layoutDownVotes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String loginCookie = Prefs.getString(activity, "login_cookie", "");
                    if (loginCookie.equals("")) {
                        showErrorDialog(R.string.error_not_logged_in, R.string.error_not_logged_in_title);
                        return;
                    }

                    // The icon spins until the request's listener runs.
                    Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_repeat);
                    rotation.reset();
                    mImageViewDownVotes.startAnimation(rotation);

                    DownVotePlace.DownVotePlaceListener downVotePlaceListener = new DownVotePlace.DownVotePlaceListener() {

                        @Override
                        public void onDownVote(int result) {
                            mImageViewDownVotes.clearAnimation();
                        }
                    };

                    DownVotePlace downVotePlace = new DownVotePlace(mPlaceId, loginCookie, userLocation, downVotePlaceListener);
                    downVotePlace.execute();
                    Countly.sharedInstance().recordEvent("TapDownvote", 1);

                    // Example: with an up vote, 5 up and 2 down, a tap gives down-voted, up-vote
                    // cleared, 4 up and 3 down. A second tap gives 4 up and 2 down, and the up
                    // vote is not restored.
                    mPlace.setDownVoted(!mPlace.isDownVoted());
                    if (mPlace.isDownVoted()) {
                        // A down vote replaces an existing up vote
                        if (mPlace.isUpVoted()) {
                            mPlace.setUpVoted(false);
                            mPlace.setUpVotes(mPlace.getUpVotes() - 1);
                        }
                        mPlace.setDownVotes(mPlace.getDownVotes() + 1);
                    }
                    else {
                        mPlace.setDownVotes(mPlace.getDownVotes() - 1);
                    }
                    loadFeedbackUI();
                }
            });

            // Mirror image of the down-vote handler, with the same login check, the same local
            // update before the server answers, and a callback that only stops the spinner.
            mViewHeader.findViewById(R.id.layoutUpVotes).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String loginCookie = Prefs.getString(activity, "login_cookie", "");
                    if (loginCookie.equals("")) {
                        showErrorDialog(R.string.error_not_logged_in, R.string.error_not_logged_in_title);
                        return;
                    }

                    Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_repeat);
                    rotation.reset();
                    mImageViewUpVotes.startAnimation(rotation);

                    UpVotePlace.UpVotePlaceListener upVotePlaceListener = new UpVotePlace.UpVotePlaceListener() {
                        @Override
                        public void onUpVote(int result) {
                            mImageViewUpVotes.clearAnimation();
                        }
                    };

                    UpVotePlace upVotePlace = new UpVotePlace(mPlaceId, loginCookie, userLocation, upVotePlaceListener);
                    upVotePlace.execute();
                    Countly.sharedInstance().recordEvent("TapUpvote", 1);

                    // Example: with a down vote, 3 up and 4 down, a tap gives up-voted, 4 up and 3
                    // down. Tapping again gives 3 up, and the down vote stays cleared.
                    mPlace.setUpVoted(!mPlace.isUpVoted());
                    if (mPlace.isUpVoted()) {
                        // An up vote replaces an existing down vote
                        if (mPlace.isDownVoted()) {
                            mPlace.setDownVoted(false);
                            mPlace.setDownVotes(mPlace.getDownVotes() - 1);
                        }
                        mPlace.setUpVotes(mPlace.getUpVotes() + 1);
                    }
                    else {
                        mPlace.setUpVotes(mPlace.getUpVotes() - 1);
                    }
                    loadFeedbackUI();
                }
            });

            // Favorite toggle. It needs a login and updates locally first, like the vote handlers,
            // but it does not interact with the votes.
            mViewHeader.findViewById(R.id.layoutFavorites).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String loginCookie = Prefs.getString(activity, "login_cookie", "");
                    if (loginCookie.equals("")) {
                        showErrorDialog(R.string.error_not_logged_in, R.string.error_not_logged_in_title);
                        return;
                    }

                    Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_repeat);
                    rotation.reset();
                    mImageViewFavorites.startAnimation(rotation);

                    FavoritePlace.FavoritePlaceListener favoritePlaceListener = new FavoritePlace.FavoritePlaceListener() {
                        @Override
                        public void onFavorite(int result) {
                            mImageViewFavorites.clearAnimation();
                        }
                    };

                    FavoritePlace favoritePlace = new FavoritePlace(mPlaceId, loginCookie, userLocation, favoritePlaceListener);
                    favoritePlace.execute();
                    Countly.sharedInstance().recordEvent("TapEpicvote", 1);

                    // Example: not favorited with 7 favorites, a tap gives favorited and 8; a
                    // second tap gives 7 again.
                    mPlace.setFavorited(!mPlace.isFavorited());
                    if (mPlace.isFavorited()) {
                        mPlace.setFavorites(mPlace.getFavorites() + 1);
                    }
                    else {
                        mPlace.setFavorites(mPlace.getFavorites() - 1);
                    }
                    loadFeedbackUI();
                }
            });

            View layoutCall = mViewHeader.findViewById(R.id.layoutCall);
            // Without a phone number the call row is removed from layout. ACTION_DIAL only opens
            // the dialer with the number filled in and does not place the call.
            if (mPlace.getPhoneNumber() == null) {
                layoutCall.setVisibility(View.GONE);
            }
            else {
                layoutCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Countly.sharedInstance().recordEvent("TapCall", 1);
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + mPlace.getPhoneNumber()));
                        startActivity(intent);
                    }
                });
            }

            // The order matters: resetMenuList clears every tab to the inactive style and hides
            // tabs the place lacks, then the listeners are wired, then more-info is highlighted
            // because it is the adapter set on the list below.
            resetMenuList();
            setMenuListEvents();
            setTabStyle(R.color.didi_indigo,
                        R.id.layoutMoreInfo,
                        R.id.imageViewMoreInfo,
                        R.id.textViewMoreInfo,
                        R.drawable.ic_white_more_info,
                        R.color.didi_white);

            // The more-info adapter is built from the loaded place.
            mMoreInfoAdapter = new MoreInfoAdapter(
                    activity,
                    mPlace);

            // Both limits are passed to every feed adapter, so products, promotions and events
            // share them.
            int maxResults = 20;
            int maxResultsPerPage = 20;
            mProductAdapter = new FeedAdapter(
                    activity,
                    new ArrayList<>(),
                    maxResults,
                    maxResultsPerPage);
            // A product feed for this place near the user. The filter is written inline with
            // single quotes and True, and the URI constructor percent-escapes characters that are
            // illegal in a query, such as the braces.
            try {
                URI uri = new URI(
                        "http",
                        "api.example:26544",
                        "/feed",
                        "location=" + userLocation.getLatitude() + "," +
                                userLocation.getLongitude() +
                                "&filters={'id':'oid" + mPlaceId + "','product_service':True}",
                        null);
                Prefs.log("ProductAdapter", uri.toASCIIString());

                mProductAdapter.loadData(uri.toASCIIString(), null, true);
            }
            catch (URISyntaxException exp) {
                exp.printStackTrace();
            }

            // Same request shape as the product feed, but the filter selects promotions.
            mPromotionAdapter = new FeedAdapter(
                    activity,
                    new ArrayList<>(),
                    maxResults,
                    maxResultsPerPage);
            try {
                URI uri = new URI(
                        "http",
                        "api.example:26544",
                        "/feed",
                        "location=" + userLocation.getLatitude() + "," +
                                userLocation.getLongitude() +
                                "&filters={'id':'oid" + mPlaceId + "','promotion':True}",
                        null);
                Prefs.log("PromotionAdapter", uri.toASCIIString());

                mPromotionAdapter.loadData(uri.toASCIIString(), null, true);
            }
            catch (URISyntaxException exp) {
                exp.printStackTrace();
            }

            // Same request shape again, with the filter selecting events.
            mEventAdapter = new FeedAdapter(
                    activity,
                    new ArrayList<>(),
                    maxResults,
                    maxResultsPerPage);
            try {
                URI uri = new URI(
                        "http",
                        "api.example:26544",
                        "/feed",
                        "location=" + userLocation.getLatitude() + "," +
                                userLocation.getLongitude() +
                                "&filters={'id':'oid" + mPlaceId + "','event':True}",
                        null);
                Prefs.log("EventAdapter", uri.toASCIIString());

                mEventAdapter.loadData(uri.toASCIIString(), null, true);
            }
            catch (URISyntaxException exp) {
                exp.printStackTrace();
            }

            // The gallery request sets its result limit from an integer resource instead of the
            // shared limits above.
            mGalleryAdapter = new GalleryAdapter(activity, new ArrayList<>());
            try {
                String galleryMaxResults = String.valueOf(getResources().getInteger(R.integer.gallery_max_results));
                URI uri = new URI("http", "api.example:26544", "/mymedia",
                        "location=" + userLocation.getLatitude() + "," + userLocation.getLongitude() +
                                "&max_results=" + galleryMaxResults +
                                "&filters={'id':'oid" + mPlaceId + "'}",
                        null);
                Prefs.log("GalleryAdapter", uri.toASCIIString());

                mGalleryAdapter.loadData(uri.toASCIIString(), true);
            }
            catch (URISyntaxException exp) {
                exp.printStackTrace();
            }
            // Replaces the empty placeholder. The feeds above load in the background, so their
            // tabs may show partial content when they are first opened.
            mListView.setAdapter(mMoreInfoAdapter);

            // Pickup is the device's current location and drop-off is the place, with the place's
            // name and address as labels.
            Location currentLocation = DiDiApplication.getLocation(getActivity());
            RideParameters rideParameters = new RideParameters.Builder()
                    .setDropoffLocation(mPlace.getLatitude(),
                            mPlace.getLongitude(),
                            mPlace.getName(),
                            mPlace.getAddress())
                    .setPickupLocation(currentLocation.getLatitude(),
                            currentLocation.getLongitude(),
                            getString(R.string.current_location),
                            "")
                    .build();

            RideRequestButton rideRequestButton = (RideRequestButton) mViewHeader.findViewById(R.id.uberRequestButton);
            rideRequestButton.setRideParameters(rideParameters);
            // The ride button gets a server-token session built from the application's ride
            // configuration and then fetches ride information.
            rideRequestButton.setSession(new ServerTokenSession(DiDiApplication.getUberConfig()));
            rideRequestButton.loadRideInformation();

            // dismissAllowingStateLoss is used because loadUI can run from async callbacks after
            // the activity has saved its state, when a plain dismiss would throw.
            if (mProgressDialog != null) {
                mProgressDialog.dismissAllowingStateLoss();
            }
        }

        /**
         * Builds the share text from parts. Example: a type name "Bar", no promo type, name
         * "Luna", a 60-character description and a place name "Centro" give "Bar: Luna.", a line
         * break, the first 45 characters trimmed plus "... ", then the "of" string, " Centro. ",
         * the "more info in" string and the link with the place id.
         */
        private String getShareText() {
            StringBuilder text = new StringBuilder();

            text.append(getString(mPlace.getTypeName()));
            if (mPlace.getPromoType() != null) {
                text.append(" ");
                text.append(mPlace.getPromoType());
            }

            text.append(": ").append(mPlace.getName()).append(".");
            text.append(System.getProperty("line.separator"));

            String description = mPlace.getDescription();
            if (description != null) {
                // Descriptions of 45 characters or fewer are kept whole and followed by a space;
                // longer ones are cut to 45, trimmed and given an ellipsis.
                int maxLength = 45;
                if (description.length() > maxLength) {
                    text.append(description.substring(0, maxLength).trim());
                    text.append("... ");
                }
                else {
                    text.append(description).append(" ");
                }
            }

            if (mPlace.getPlaceName() != null) {
                text.append(getString(R.string.of));
                text.append(" ").append(mPlace.getPlaceName()).append(". ");
            }

            text.append(getString(R.string.more_info_in));
            // The link uses the raw place id, without the prefix the API queries add.
            text.append(" https://www.app.example/item?id=").append(mPlaceId);
            return text.toString();
        }

        /**
         * Redraws the three counts and picks active or inactive icons from the place's flags. It
         * looks the icon views up again every time, so the handler fields always point at this
         * header's views.
         */
        private void loadFeedbackUI() {
            ((TextView) mViewHeader.findViewById(R.id.textViewDownVotes)).setText(String.valueOf(mPlace.getDownVotes()));
            ((TextView) mViewHeader.findViewById(R.id.textViewUpVotes)).setText(String.valueOf(mPlace.getUpVotes()));
            ((TextView) mViewHeader.findViewById(R.id.textViewFavorites)).setText(String.valueOf(mPlace.getFavorites()));

            mImageViewDownVotes = (ImageView) mViewHeader.findViewById(R.id.imageViewDownVotes);
            if (mPlace.isDownVoted()) {
                mImageViewDownVotes.setImageResource(R.drawable.ic_dislike);
            }
            else {
                mImageViewDownVotes.setImageResource(R.drawable.ic_dislike_inactive);
            }

            mImageViewUpVotes = (ImageView) mViewHeader.findViewById(R.id.imageViewUpVotes);
            if (mPlace.isUpVoted()) {
                mImageViewUpVotes.setImageResource(R.drawable.ic_like);
            }
            else {
                mImageViewUpVotes.setImageResource(R.drawable.ic_like_inactive);
            }

            mImageViewFavorites = (ImageView) mViewHeader.findViewById(R.id.imageViewFavorites);
            if (mPlace.isFavorited()) {
                mImageViewFavorites.setImageResource(R.drawable.ic_favorite);
            }
            else {
                mImageViewFavorites.setImageResource(R.drawable.ic_favorite_inactive);
            }
        }

        /**
         * Each tab gets one listener shared by both strip copies. A click on the tab already shown
         * does nothing. Otherwise the handler swaps the adapter, resets every tab, highlights the
         * clicked one, and posts a 250-pixel smooth scroll over 1000 ms. Posting waits until the
         * list has handled the new adapter.
         */
        private void setMenuListEvents() {
            // More info
            View.OnClickListener onClickListenerMoreInfo = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast holds only because a header view was added, which makes getAdapter
                    // return a HeaderViewListAdapter.
                    if (((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter() == mMoreInfoAdapter) {
                        return;
                    }

                    mListView.setAdapter(mMoreInfoAdapter);
                    resetMenuList();
                    setTabStyle(R.color.didi_indigo,
                            R.id.layoutMoreInfo,
                            R.id.imageViewMoreInfo,
                            R.id.textViewMoreInfo,
                            R.drawable.ic_white_more_info,
                            R.color.didi_white);

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.smoothScrollBy(250, 1000);
                        }
                    });
                }
            };

            // Both copies must get the listener, since either one may be the visible copy when
            // tapped.
            mObservableScrollViewHeader.findViewById(R.id.layoutMoreInfo).setOnClickListener(onClickListenerMoreInfo);
            mObservableScrollViewLayout.findViewById(R.id.layoutMoreInfo).setOnClickListener(onClickListenerMoreInfo);

            // Promotions
            View.OnClickListener onClickListenerPromotions = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter() == mPromotionAdapter) {
                        return;
                    }

                    mListView.setAdapter(mPromotionAdapter);
                    resetMenuList();
                    setTabStyle(R.color.didi_orange,
                            R.id.layoutPromotions,
                            R.id.imageViewPromotions,
                            R.id.textViewPromotions,
                            R.drawable.ic_white_promotion,
                            R.color.didi_white);

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.smoothScrollBy(250, 1000);
                        }
                    });
                }
            };

            // Promotions use the orange active style; the other tabs follow the same pattern with
            // their own colors and icons.
            mObservableScrollViewHeader.findViewById(R.id.layoutPromotions).setOnClickListener(onClickListenerPromotions);
            mObservableScrollViewLayout.findViewById(R.id.layoutPromotions).setOnClickListener(onClickListenerPromotions);

            // Events
            View.OnClickListener onClickListenerEvents = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter() == mEventAdapter) {
                        return;
                    }

                    mListView.setAdapter(mEventAdapter);
                    resetMenuList();
                    setTabStyle(R.color.didi_purple,
                            R.id.layoutEvents,
                            R.id.imageViewEvents,
                            R.id.textViewEvents,
                            R.drawable.ic_white_event,
                            R.color.didi_white);

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.smoothScrollBy(250, 1000);
                        }
                    });
                }
            };

            mObservableScrollViewHeader.findViewById(R.id.layoutEvents).setOnClickListener(onClickListenerEvents);
            mObservableScrollViewLayout.findViewById(R.id.layoutEvents).setOnClickListener(onClickListenerEvents);

            // Products
            View.OnClickListener onClickListenerProducts = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter() == mProductAdapter) {
                        return;
                    }

                    mListView.setAdapter(mProductAdapter);
                    resetMenuList();
                    setTabStyle(R.color.didi_indigo,
                            R.id.layoutProducts,
                            R.id.imageViewProducts,
                            R.id.textViewProducts,
                            R.drawable.ic_white_product,
                            R.color.didi_white);

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.smoothScrollBy(250, 1000);
                        }
                    });
                }
            };

            mObservableScrollViewHeader.findViewById(R.id.layoutProducts).setOnClickListener(onClickListenerProducts);
            mObservableScrollViewLayout.findViewById(R.id.layoutProducts).setOnClickListener(onClickListenerProducts);

            // Gallery
            View.OnClickListener onClickListenerGallery = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter() == mGalleryAdapter) {
                        return;
                    }

                    mListView.setAdapter(mGalleryAdapter);
                    resetMenuList();
                    setTabStyle(R.color.didi_olive,
                            R.id.layoutGallery,
                            R.id.imageViewGallery,
                            R.id.textViewGallery,
                            R.drawable.ic_white_galery,
                            R.color.didi_white);

                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mListView.smoothScrollBy(250, 1000);
                        }
                    });
                }
            };

            mObservableScrollViewHeader.findViewById(R.id.layoutGallery).setOnClickListener(onClickListenerGallery);
            mObservableScrollViewLayout.findViewById(R.id.layoutGallery).setOnClickListener(onClickListenerGallery);
        }

        /**
         * More-info is always shown. Each other tab is styled inactive only if the place's menu
         * list names it, and hidden otherwise. The menu list must not be null. Nothing here sets a
         * tab back to visible, so a hidden tab stays hidden.
         */
        private void resetMenuList() {
            setTabStyle(R.drawable.white_button_flat,
                    R.id.layoutMoreInfo,
                    R.id.imageViewMoreInfo,
                    R.id.textViewMoreInfo,
                    R.drawable.ic_more_info,
                    R.color.didi_black);

            List<String> menuList = mPlace.getMenuList();

            if (!menuList.contains("promotion")) {
                hideTab(R.id.layoutPromotions);
            }
            else {
                setTabStyle(R.drawable.white_button_flat,
                        R.id.layoutPromotions,
                        R.id.imageViewPromotions,
                        R.id.textViewPromotions,
                        R.drawable.ic_promotion,
                        R.color.didi_black);
            }

            if (!menuList.contains("event")) {
                hideTab(R.id.layoutEvents);
            }
            else {
                setTabStyle(R.drawable.white_button_flat,
                        R.id.layoutEvents,
                        R.id.imageViewEvents,
                        R.id.textViewEvents,
                        R.drawable.ic_event,
                        R.color.didi_black);
            }

            if (!menuList.contains("product_service")) {
                hideTab(R.id.layoutProducts);
            }
            else {
                setTabStyle(R.drawable.white_button_flat,
                        R.id.layoutProducts,
                        R.id.imageViewProducts,
                        R.id.textViewProducts,
                        R.drawable.ic_product_service,
                        R.color.didi_black);
            }

            if (!menuList.contains("gallery")) {
                hideTab(R.id.layoutGallery);
            }
            else {
                setTabStyle(R.drawable.white_button_flat,
                        R.id.layoutGallery,
                        R.id.imageViewGallery,
                        R.id.textViewGallery,
                        R.drawable.ic_galery,
                        R.color.didi_black);
            }
        }

        /**
         * Hides the tab in both copies so they keep the same layout and offsets stay aligned.
         */
        private void hideTab(int layoutId) {
            mObservableScrollViewHeader.findViewById(layoutId).setVisibility(View.GONE);
            mObservableScrollViewLayout.findViewById(layoutId).setVisibility(View.GONE);
        }

        /**
         * Applies one look to both copies. backgroundId can be a color resource, as for the active
         * tab, or a drawable, as for the inactive tabs, because setBackgroundResource accepts
         * either.
         */
        private void setTabStyle(int backgroundId, int layoutId, int imageViewId, int textViewId, int drawableId, int colorId) {
            mObservableScrollViewHeader.findViewById(layoutId).setBackgroundResource(backgroundId);
            mObservableScrollViewLayout.findViewById(layoutId).setBackgroundResource(backgroundId);

            ((ImageView) mObservableScrollViewHeader.findViewById(imageViewId)).setImageResource(drawableId);
            ((ImageView) mObservableScrollViewLayout.findViewById(imageViewId)).setImageResource(drawableId);

            ((TextView) mObservableScrollViewHeader.findViewById(textViewId)).setTextColor(getResources().getColor(colorId));
            ((TextView) mObservableScrollViewLayout.findViewById(textViewId)).setTextColor(getResources().getColor(colorId));
        }

        /**
         * Returns when detached, because this is called from async callbacks that can arrive after
         * the fragment has left its activity. The icon and text are passed to the dialog in
         * swapped order, and the dialog gets -1 for the title and 1000 as its last argument.
         */
        private void showInfoDialog(int iconRes, int textRes) {
            if (getActivity() == null) {
                return;
            }

            InfoDialogFragment infoDialogFragment = InfoDialogFragment.newInstance(
                    textRes,
                    iconRes,
                    -1,
                    1000);
            infoDialogFragment.show(getFragmentManager(), "info");
        }

        /**
         * The same detach guard. It passes -1 for the icon, a title, and 4000 as the last
         * argument, against 1000 for the info dialog.
         */
        private void showErrorDialog(int textRes, int titleRes) {
            if (getActivity() == null) {
                return;
            }

            InfoDialogFragment infoDialogFragment = InfoDialogFragment.newInstance(
                    textRes,
                    -1,
                    titleRes,
                    4000);
            infoDialogFragment.show(getFragmentManager(), "error");
        }
    }

}
