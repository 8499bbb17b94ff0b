/*
 * Runs a map-based taxi request flow. The activity hosts one retained fragment, and once the map
 * is ready it centres on the user's location and hands the map to that fragment. The fragment
 * loads the user, then treats the request id stored in preferences as the single source of truth.
 * With no id it shows the ask screen and looks up the address of the map centre; with an id it
 * fetches the request's state from the server and shows the matching screen. Asking, cancelling,
 * boarding and ending a trip each start a web call whose listener updates preferences and the UI,
 * while the waiting states poll again through loadUI every 30 seconds.
 */
package cr.didi.didi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import cr.didi.didi.dialog.ConfirmDialogFragment;
import cr.didi.didi.dialog.InfoDialogFragment;
import cr.didi.didi.dialog.ProgressDialogFragment;
import cr.didi.didi.dialog.TaxiAskDialogFragment;
import cr.didi.didi.dialog.TaxiCancelFeedbackDialogFragment;
import cr.didi.didi.dialog.TaxiFeedbackDialogFragment;
import cr.didi.didi.dialog.TaxiSettingsDialogFragment;
import cr.didi.didi.model.TaxiRequestDetail;
import cr.didi.didi.model.TaxiResult;
import cr.didi.didi.model.User;
import cr.didi.didi.util.GoogleMapFragment;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.util.ScrollCameraChangeListener;
import cr.didi.didi.web.CreateTaxiRequest;
import cr.didi.didi.web.GetAddress;
import cr.didi.didi.web.GetTaxiRequestDetail;
import cr.didi.didi.web.GetUser;
import cr.didi.didi.web.ModifyTaxiRequest;
import cr.didi.didi.web.SubmitTaxiFeedback;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * An activity that handles all the required interaction to get a taxi
 */
public class TaxiActivity extends Activity implements GoogleMapFragment.OnGoogleMapFragmentListener {
  /**
   * The fragment is found by tag or newly added in onCreate. onMapReady writes the map into it,
   * and onCreateOptionsMenu reads its menu flag.
   */
  private TaxiFragment mTaxiFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_taxi);

    // add the TaxiFragment to the layout
    FragmentManager fragmentManager = getFragmentManager();
    // The fragment retains its instance, so after a configuration change this lookup returns the
    // existing fragment with its user and map. A second copy is then not added to the container.
    mTaxiFragment = (TaxiFragment) fragmentManager.findFragmentByTag("my_fragment");

    if (mTaxiFragment == null) {
      mTaxiFragment = new TaxiFragment();

      fragmentManager.beginTransaction()
              .add(R.id.container, mTaxiFragment, "my_fragment")
              .commit();
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.taxi, menu);

    // The settings item is hidden while a request is in progress. Each fragment screen loader sets
    // mHideOptionsMenu and calls invalidateOptionsMenu, which makes this method run again.
    if (mTaxiFragment != null)
      menu.findItem(R.id.action_settings).setVisible(!mTaxiFragment.mHideOptionsMenu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();


    if (id == R.id.action_settings) {
      // This dialog edits the wheelchair and cash-payment preferences, which onTaxiAccept and the
      // timeout resend read when they build a request.
      TaxiSettingsDialogFragment taxiSettingsDialogFragment = new TaxiSettingsDialogFragment();
      taxiSettingsDialogFragment.show(getFragmentManager(), "TaxiSettingsDialogFragment");
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onMapReady(GoogleMap map) {
    // load the current user location
    Location userLocation = DiDiApplication.getLocation(this);
    // Without a known location the fragment never receives the map. loadUI then keeps returning
    // early, so no screen is ever loaded.
    if (userLocation == null)
      return;
    // moveCamera jumps straight to the user, then animateCamera zooms to level 16 around the same
    // point.
    map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(userLocation.getLatitude(), userLocation.getLongitude())));
    map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
            .target(new LatLng(userLocation.getLatitude(),
                    userLocation.getLongitude()))
            .zoom(16)
            .build()));
    // configure the map
    map.getUiSettings().setZoomControlsEnabled(false);
    map.setMyLocationEnabled(true);
    // The map must be set before loadUI runs, because loadUI returns while mMap is null and every
    // screen loader uses the map's camera or listeners.
    mTaxiFragment.mMap = map;
    mTaxiFragment.loadUI();
  }


  /**
   * The fragment with the map and the buttons
   */
  public static class TaxiFragment extends Fragment implements TaxiAskDialogFragment.TaxiAskDialogListener,
          GetUser.OnUserLoadedListener, CreateTaxiRequest.CreateTaxiRequestListener,
          TaxiFeedbackDialogFragment.TaxiFeedbackDialogListener, GetTaxiRequestDetail.GetTaxiRequestDetailListener,
          TaxiCancelFeedbackDialogFragment.OnTaxiCancelFeedbackListener, ScrollCameraChangeListener.OnMapScrollStoppedListener {
    /**
     * Null until onMapReady supplies it.
     */
    private GoogleMap mMap;
    private Button mButtonAskTaxi, mButtonCancel, mButtonBoard, mButtonBoardDisabled, mButtonEndTrip;
    private TextView mTextViewTaxiStatus, mTextViewTaxiStatusTitle;
    private ProgressDialogFragment mProgressDialog;
    /**
     * Address of the map centre from GetAddress. loadAskTaxiUI resets it to null, so null means
     * the lookup has not answered yet.
     */
    private String mAddress;
    /**
     * The last ask dialog shown, kept so that an address arriving late can still be pushed into
     * it.
     */
    private TaxiAskDialogFragment mTaxiAskDialogFragment;
    /**
     * Set by onUserLoaded. askTaxi ignores clicks while it is null, and it is cleared before
     * opening the profile screen so that onActivityResult reloads it.
     */
    private User mUser;
    /**
     * True on every in-request screen and false only on the ask screen; the activity reads it when
     * building its menu.
     */
    private boolean mHideOptionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Because the instance is retained, mUser, mMap and mAddress survive configuration changes,
      // and onCreate, with its loadUser call, runs once per instance.
      setRetainInstance(true);
      loadUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      // inflate the view and load references
      View rootView = inflater.inflate(R.layout.fragment_taxi, container, false);
      mTextViewTaxiStatusTitle = (TextView) rootView.findViewById(R.id.textViewTaxiStatusTitle);
      mTextViewTaxiStatus = (TextView) rootView.findViewById(R.id.textViewTaxiStatus);
      mButtonAskTaxi = (Button) rootView.findViewById(R.id.buttonAskTaxi);
      mButtonCancel = (Button) rootView.findViewById(R.id.buttonCancel);
      mButtonBoard= (Button) rootView.findViewById(R.id.buttonBoard);
      mButtonBoardDisabled= (Button) rootView.findViewById(R.id.buttonBoardDisabled);
      mButtonEndTrip = (Button) rootView.findViewById(R.id.buttonEndTrip);
      // This call only does work if the map is already set, as for a retained fragment whose view
      // is recreated; otherwise onMapReady triggers the first load.
      loadUI();
      return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // askTaxi nulls mUser before opening the profile screen, so returning from it reloads the
      // user and picks up a newly entered phone number.
      if (mUser == null)
        loadUser();
    }

    /**
     * Load the users data
     */
    private void loadUser() {
      Activity activity = getActivity();
      Location userLocation = DiDiApplication.getLocation(activity);

      // A pickup can't work without a location, so the whole activity is closed.
      if (userLocation == null) {
        activity.finish();
        return;
      }

      // The loading dialog stays up until onUserLoaded dismisses it.
      mProgressDialog = ProgressDialogFragment.newInstance(R.string.loading);
      mProgressDialog.show(getFragmentManager(), "ProgressDialogFragment");

      try {
        String userId = Prefs.getString(activity, "login_user_id", "");
        // The multi-argument URI constructor quotes characters that are illegal in a query, and
        // toASCIIString percent-encodes non-ASCII ones. For example, stored id abc at 9.93, -84.08
        // gives the query id=oidabc&location=9.93,-84.08.
        URI uri = new URI("http", "api.example:26544", "/user", "id=oid" + userId + "&location="+ userLocation.getLatitude() + "," + userLocation.getLongitude(), null);

        GetUser getUser = new GetUser(uri.toASCIIString(),Prefs.getString(activity, "login_cookie", ""), this);
        getUser.execute();
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }

    }

    /**
     * Callback for when the user finishes to load
     * @param user the user
     */
    @Override
    public void onUserLoaded(User user) {
      mUser = user;

      if (mProgressDialog != null)
        mProgressDialog.dismissAllowingStateLoss();
    }

    /**
     * Asks for a taxi so that the taxi is requested
     */
    private void askTaxi() {
      // Clicks that arrive before both the map and the user are ready are ignored without
      // feedback.
      if (mMap == null || mUser == null)
        return;

      // A phone number is required before asking. Accepting the prompt opens the profile screen
      // for a result, and onActivityResult then reloads the user.
      if (mUser.getPhoneNumber() == null || mUser.getPhoneNumber().equals("")) {
        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(R.string.error_user_needs_phone, new ConfirmDialogFragment.ConfirmDialogListener() {
          @Override
          public void onAccept() {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            startActivityForResult(intent,0);
            mUser = null;
          }

          @Override
          public void onCancel() {

          }
        });

        confirmDialogFragment.show(getFragmentManager(), "dialogFragment");
        return;
      }

      // mAddress may still be null here; onGetAddress later calls setAddress on this saved dialog
      // instance.
      mTaxiAskDialogFragment = TaxiAskDialogFragment.newInstance(mAddress, this);
      mTaxiAskDialogFragment.show(getFragmentManager(), "TaxiAskDialogFragment");
    }

    /**
     * Called when we need the address to do something
     */
    @Override
    public void addressNeeded() {
      // The ask dialog calls this when the user tries to continue before the address is known. It
      // shows a wait message through the error dialog.
      showErrorDialog(R.string.getting_address, R.string.wait_please);
    }

    /**
     * Called when we the user selects to get a taxi
     * @param address if applicable, the additional address information
     * @param annotation annotation given as instructions to the driver
     */
    @Override
    public void onTaxiAccept(String address, String annotation) {
      Activity activity = getActivity();

      if (activity == null)
        return;

      // The pickup point is the centre of the map camera, not the GPS fix, so the user chooses it
      // by scrolling the map.
      LatLng userPosition = mMap.getCameraPosition().target;
      // This Location only carries the coordinates to Prefs and to the request.
      Location userLocation = new Location("");
      userLocation.setLatitude(userPosition.latitude);
      userLocation.setLongitude(userPosition.longitude);

      boolean wheelchair = Prefs.getBoolean(activity, "settings_wheelchair", false);
      // Payment is sent as cash unless the cash setting has been turned off; the setting defaults
      // to true.
      String forma_pago = Prefs.getBoolean(activity, "settings_payment_cash", true) ? "cash" : "card";

      String cookie = Prefs.getString(activity, "login_cookie", "");

      // set the params to the preferences

      Prefs.setString(activity, "taxi_request_address", address);
      // Address, annotation and location are saved so that a timed-out request can be resent from
      // onTaxiRequestDetail without reopening the dialog.
      Prefs.setString(activity, "taxi_request_annotation", annotation);
      Prefs.setLocation(activity, "taxi_request_location", userLocation);

      CreateTaxiRequest createTaxiRequest = new CreateTaxiRequest(cookie, forma_pago, wheelchair, address, annotation, userLocation, this);
      createTaxiRequest.execute();

      // The sent screen is shown before the server answers. onCreateTaxiRequest returns to the ask
      // screen on failure, and loadSentUI also schedules a poll 30 seconds later, by which time
      // the request id is normally stored.
      loadSentUI();

      // save the annotation if needed

      if (!annotation.isEmpty()) {
        // The list of recent driver instructions holds at most five entries. New distinct ones are
        // added at the end and the oldest, at index 0, is dropped. For example, with five stored a
        // new one makes six, and the first is then removed. A repeated annotation is neither
        // re-added nor moved.
        List<String> lastAnnotations = Prefs.listFromString(Prefs.getString(activity,"taxi_last_directions", ""));

        if (!lastAnnotations.contains(annotation)) {
          lastAnnotations.add(annotation);

          if (lastAnnotations.size() > 5)
            lastAnnotations.remove(0);
          
          Prefs.setString(activity,"taxi_last_directions",Prefs.stringFromList(lastAnnotations));
        }
      }
    }

    /**
     * Called when the taxi request is created against the server
     * @param result the result status
     */
    @Override
    public void onCreateTaxiRequest(TaxiResult result) {
      // A result of -1 means success; any other value is passed on as the string resource of the
      // error message. On success the stored id makes later loadUI calls poll the server instead
      // of showing the ask screen.
      if (result.getResult() != -1) {
        showErrorDialog(result.getResult(), R.string.error);
        loadAskTaxiUI();
      } else
        Prefs.setString(getActivity(),"taxi_request_id", result.getId());
    }

    /**
     * Load the additional address information for the user
     */
    private void loadStatusAddress() {
      // Called once the address lookup answers; it replaces the "getting address" text left by
      // loadAskTaxiUI.
      mTextViewTaxiStatusTitle.setVisibility(View.VISIBLE);
      mTextViewTaxiStatusTitle.setText(R.string.address);
      mTextViewTaxiStatus.setVisibility(View.VISIBLE);
      mTextViewTaxiStatus.setText(mAddress)  ;
    }

    /**
     * Show an info dialog
     * @param text the text that we want to load
     */
    private void showInfoDialog(String text) {
      if (getActivity() == null)
        return;

      InfoDialogFragment.newInstance(text).show(getFragmentManager(), "info");
    }

    /**
     * Show an error dialog
     * @param id the id of the string used
     * @param title the id of the title string
     */
    private void showErrorDialog(int id, int title) {
      if (getActivity() == null)
        return;

      // Callers pass web-call result codes straight in as id, so a failed call's code is shown as
      // a string resource.
      InfoDialogFragment.newInstance(id, -1, title, 4000).show(getFragmentManager(), "error");
    }

    /**
     * Submit the taxi feedback
     * @param rating the rating the user gave
     * @param comment the comment to show
     */
    @Override
    public void onTaxiFeedback(int rating, String comment) {
      Activity activity = getActivity();
      if (activity == null)
        return;
      
      // The request id is sent as stored, without the "oid" prefix that the ModifyTaxiRequest
      // calls add; the cancel reason is empty because this is trip feedback.
      SubmitTaxiFeedback submitTaxiFeedback = new SubmitTaxiFeedback(Prefs.getString(activity, "login_cookie",""), Prefs.getString(getActivity(),"taxi_request_id", ""), rating, comment, "", new SubmitTaxiFeedback.SubmitTaxiFeedbackListener() {
        @Override
        public void onSubmitTaxiFeedback(int result) {
          if (result != -1)
            showErrorDialog(result, R.string.error);
          else
            showInfoDialog(getString(R.string.thanks));

          // The request is cleared and the UI reloaded whether the submit succeeded or failed, so
          // loadUI ends on the ask screen either way.
          clearTaxiRequest(activity);
          loadUI();
        }
      });

      submitTaxiFeedback.execute();
    }

    /**
     * Called when the taxi is cancelled by the user
     * @param requestId the id of the cancelled request
     * @param cancelReason the reason that the taxi was cancelled
     * @param comment the reason that the user wrote
     */
    @Override
    public void onTaxiCancel(String requestId, String cancelReason, String comment) {
      // Cancellation feedback uses the same web call with a rating of 0 and the chosen reason. The
      // stored request is already cleared by now, so the id comes from the dialog.
      SubmitTaxiFeedback submitTaxiFeedback = new SubmitTaxiFeedback(Prefs.getString(getActivity(), "login_cookie", ""), requestId, 0, comment, cancelReason, new SubmitTaxiFeedback.SubmitTaxiFeedbackListener() {
        @Override
        public void onSubmitTaxiFeedback(int result) {
          if (result != -1)
            showErrorDialog(result, R.string.error);
          else
            showInfoDialog(getString(R.string.thanks));
        }
      });

      submitTaxiFeedback.execute();
    }

    /**
     * Called when the taxi request detail is loaded
     * @param taxiRequestDetail the taxi request detail
     */
    @Override
    public void onTaxiRequestDetail(TaxiRequestDetail taxiRequestDetail) {
      Activity activity = getActivity();

      if (activity == null)
        return;

      // Dismisses whichever progress dialog mProgressDialog still references.
      // dismissAllowingStateLoss tolerates this asynchronous callback arriving after the activity
      // has saved its state.
      if (mProgressDialog != null)
        mProgressDialog.dismissAllowingStateLoss();

      // A missing detail is shown as a server error. The stored id is kept, so a later loadUI
      // fetches the request again.
      if (taxiRequestDetail == null) {
        showErrorDialog(R.string.error_server_internal, R.string.error);
        loadAskTaxiUI();
        return;
      }

      String state = taxiRequestDetail.getState();

      // Maps the server state to a screen. The sent, pending, accepted and arrived screens each
      // schedule another loadUI in 30 seconds; in_transit waits for the end-trip button instead.
      // Both spellings of cancelled are accepted.
      if (state.equals("sent"))
        loadSentUI();
      else if (state.equals("assigned") || state.equals("pending"))
        loadPendingUI();
      else if (state.equals("accepted"))
        loadAcceptedUI(taxiRequestDetail);
      else if (state.equals("arrived"))
        loadArrivedUI(taxiRequestDetail);
      else if (state.equals("in_transit"))
        loadInTransitUI();
      else if (state.equals("finished"))
        loadAskTaxiUI();
      else if (state.equals("canceled") || state.equals("cancelled")) {
        showInfoDialog(getString(R.string.taxi_cancelled));
        clearTaxiRequest(activity);
        loadAskTaxiUI();
      }
      else if (state.equals("timed_out")) {
        // A timed-out request offers a resend. Accepting rebuilds it from the values saved in
        // onTaxiAccept, while declining clears it and returns to the ask screen.
        if (getActivity() == null)
          return;

        ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(R.string.taxi_confirm_timeout, new ConfirmDialogFragment.ConfirmDialogListener() {
          @Override
          public void onAccept() {
            String address = Prefs.getString(getActivity(), "taxi_request_address", "");
            String annotation = Prefs.getString(getActivity(), "taxi_request_annotation", "");
            Location location = Prefs.getLocation(getActivity(), "taxi_request_location", new Location(""));
            boolean wheelchair = Prefs.getBoolean(getActivity(), "settings_wheelchair", false);
            String forma_pago = Prefs.getBoolean(getActivity(), "settings_payment_cash", true) ? "cash" : "card";
            String cookie = Prefs.getString(getActivity(), "login_cookie", "");
            // TaxiFragment.this is needed because plain this here would be the anonymous dialog
            // listener.
            CreateTaxiRequest createTaxiRequest = new CreateTaxiRequest(cookie, forma_pago, wheelchair, address, annotation, location, TaxiFragment.this);
            createTaxiRequest.execute();
            loadSentUI();
          }

          @Override
          public void onCancel() {
            clearTaxiRequest(getActivity());
            loadAskTaxiUI();
          }
        });

        confirmDialogFragment.show(getFragmentManager(), "confirm");
      }
      else {
        // Any state string not matched above is reported as an unparseable response.
        showErrorDialog(R.string.error_server_response_parse, R.string.error);
        loadAskTaxiUI();
      }
    }

    /**
     * Load the UI for asking for a taxi
     */
    private void loadAskTaxiUI() {
      Activity activity = getActivity();
      if (activity == null)
        return;

      // The ask screen is the only place that shows the settings item again.
      mHideOptionsMenu = false;
      activity.invalidateOptionsMenu();

      // The address lookup below uses the current camera centre.
      LatLng userPosition = mMap.getCameraPosition().target;
      Location userLocation = new Location("");
      userLocation.setLatitude(userPosition.latitude);
      userLocation.setLongitude(userPosition.longitude);

      // set the visibility or request button

      mButtonAskTaxi.setVisibility(View.VISIBLE);
      mButtonCancel.setVisibility(View.GONE);
      mButtonBoard.setVisibility(View.GONE);
      mButtonBoardDisabled.setVisibility(View.GONE);
      mButtonEndTrip.setVisibility(View.GONE);
      mTextViewTaxiStatusTitle.setVisibility(View.GONE);
      // The title stays hidden and the text says "getting address" until loadStatusAddress
      // replaces both.
      mTextViewTaxiStatus.setText(R.string.getting_address);
      // Clearing the address marks the lookup as pending for askTaxi and for an ask dialog that is
      // already open.
      mAddress = null;

      // try to get the address in the location

      GetAddress getAddress = new GetAddress(activity, userLocation, new GetAddress.GetAddressListener() {
        @Override
        public void onGetAddress(String address) {
          mAddress = address;
          loadStatusAddress();

          // If the ask dialog is already showing, the late address is pushed into it.
          if (mTaxiAskDialogFragment != null)
            mTaxiAskDialogFragment.setAddress(address);
        }
      });
      getAddress.execute();



      // The listener is installed again each time this screen loads; setOnClickListener replaces
      // the previous one.
      mButtonAskTaxi.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          askTaxi();
        }
      });
      // refresh the map on camera move
      mMap.setOnCameraChangeListener(new ScrollCameraChangeListener(mMap, mMap.getCameraPosition().target, this));
    }

    /**
     * Load the UI for when the trip is in transit
     */
    private void loadInTransitUI() {
      mHideOptionsMenu = true;
      // No poll is scheduled for this state; only the end-trip button moves the trip on.
      getActivity().invalidateOptionsMenu();

      // set the info

      mTextViewTaxiStatusTitle.setText(R.string.taxi_in_transit);
      mTextViewTaxiStatusTitle.setVisibility(View.VISIBLE);
      mTextViewTaxiStatus.setVisibility(View.GONE);
      // set the visibility or buttons
      mButtonAskTaxi.setVisibility(View.GONE);
      mButtonCancel.setVisibility(View.GONE);
      mButtonBoard.setVisibility(View.GONE);
      mButtonBoardDisabled.setVisibility(View.GONE);
      mButtonEndTrip.setVisibility(View.VISIBLE);
      setEndTripEvent();
      mMap.setOnCameraChangeListener(null);
    }

    /**
     * Load the UI for when the driver has arrived
     * @param taxiRequestDetail the taxi request detail
     */
    private void loadArrivedUI(TaxiRequestDetail taxiRequestDetail) {
      mHideOptionsMenu = true;
      getActivity().invalidateOptionsMenu();

      // set the info

      mTextViewTaxiStatusTitle.setText(R.string.taxi_arrived);
      mTextViewTaxiStatusTitle.setVisibility(View.VISIBLE);
      // Shows the driver's licence plate formatted into the string resource.
      mTextViewTaxiStatus.setText(String.format(getString(R.string.taxi_license_place), taxiRequestDetail.getLicensePlate()));
      mTextViewTaxiStatus.setVisibility(View.VISIBLE);
      // set the visibility or buttons
      mButtonAskTaxi.setVisibility(View.GONE);
      mButtonCancel.setVisibility(View.VISIBLE);
      mButtonBoard.setVisibility(View.VISIBLE);
      mButtonBoardDisabled.setVisibility(View.GONE);
      mButtonEndTrip.setVisibility(View.GONE);
      setCancelEvent();
      setBoardEvent();
      // Schedules the next state check, which may move the screen on to in transit or a
      // cancellation.
      postLoadUIHandler();
      mMap.setOnCameraChangeListener(null);
    }

    /**
     * Load the UI for when there is a driver accepted
     * @param taxiRequestDetail the taxi request detail
     */
    private void loadAcceptedUI(TaxiRequestDetail taxiRequestDetail) {
      mHideOptionsMenu = true;
      getActivity().invalidateOptionsMenu();

      // set the info

      mTextViewTaxiStatusTitle.setText(R.string.taxi_on_way);
      mTextViewTaxiStatusTitle.setVisibility(View.VISIBLE);
      mTextViewTaxiStatus.setText(String.format(getString(R.string.taxi_license_place), taxiRequestDetail.getLicensePlate()));
      mTextViewTaxiStatus.setVisibility(View.VISIBLE);
      // set the visibility or buttons
      mButtonAskTaxi.setVisibility(View.GONE);
      mButtonCancel.setVisibility(View.VISIBLE);
      mButtonBoard.setVisibility(View.VISIBLE);
      mButtonBoardDisabled.setVisibility(View.GONE);
      mButtonEndTrip.setVisibility(View.GONE);
      setCancelEvent();
      setBoardEvent();
      postLoadUIHandler();
      mMap.setOnCameraChangeListener(null);
    }

    /**
     * Load the UI to when you have a sent taxi
     */
    private void loadSentUI() {
      mHideOptionsMenu = true;
      getActivity().invalidateOptionsMenu();

      // set the info

      mTextViewTaxiStatusTitle.setText(R.string.getting_taxi);
      mTextViewTaxiStatusTitle.setVisibility(View.VISIBLE);
      mTextViewTaxiStatus.setVisibility(View.GONE);
      // set the visibility or buttons
      mButtonAskTaxi.setVisibility(View.GONE);
      mButtonCancel.setVisibility(View.VISIBLE);
      mButtonBoard.setVisibility(View.GONE);
      // The disabled board button stands in for the real one until a driver has accepted.
      mButtonBoardDisabled.setVisibility(View.VISIBLE);
      mButtonEndTrip.setVisibility(View.GONE);
      setCancelEvent();
      postLoadUIHandler();
      mMap.setOnCameraChangeListener(null);

    }

    /**
     * Load the UI to when you have gotten a pending taxi
     */
    private void loadPendingUI() {
      mHideOptionsMenu = true;
      getActivity().invalidateOptionsMenu();

      // set the info

      mTextViewTaxiStatusTitle.setText(R.string.asigning_driver);
      mTextViewTaxiStatusTitle.setVisibility(View.VISIBLE);
      mTextViewTaxiStatus.setVisibility(View.GONE);
      // set the visibility or buttons
      mButtonAskTaxi.setVisibility(View.GONE);
      mButtonCancel.setVisibility(View.VISIBLE);
      mButtonBoard.setVisibility(View.GONE);
      mButtonBoardDisabled.setVisibility(View.VISIBLE);
      mButtonEndTrip.setVisibility(View.GONE);
      setCancelEvent();
      postLoadUIHandler();
      mMap.setOnCameraChangeListener(null);
    }

    /**
     * Load the UI after a delay
     */
    private void postLoadUIHandler() {
      // The Handler is created on the calling thread and runs loadUI after 30000 ms, which is 30
      // seconds. loadUI fetches the state, and a waiting-state screen schedules the next run,
      // forming a loop. The loop ends on a state that schedules nothing, such as ask, in transit,
      // cancelled or timed out. loadUI's getActivity check makes a run after detach do nothing.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          loadUI();
        }
      }, 30000);
    }

    /**
     * Set the cancel event
     */
    private void setCancelEvent() {
      mButtonCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ConfirmDialogFragment confirmDialogFragment = ConfirmDialogFragment.newInstance(R.string.confirm_taxi_cancel, new ConfirmDialogFragment.ConfirmDialogListener() {
            @Override
            public void onAccept() {
              mProgressDialog = ProgressDialogFragment.newInstance(R.string.cancelling_taxi);
              mProgressDialog.show(getFragmentManager(), "progress");
              // The server id is the stored request id with an "oid" prefix, and the new state is
              // "canceled".
              ModifyTaxiRequest modifyTaxiRequest = new ModifyTaxiRequest(Prefs.getString(getActivity(), "login_cookie", ""), "oid" + Prefs.getString(getActivity(), "taxi_request_id", ""), "canceled", new ModifyTaxiRequest.ModifyTaxiRequestListener() {
                @Override
                public void onModifyTaxiRequest(int result) {
                  mProgressDialog.dismissAllowingStateLoss();
                  if (result != -1)
                    showErrorDialog(result, R.string.error);
                  else {
                    // The id is read before clearTaxiRequest empties it, so the feedback dialog
                    // still gets the cancelled ride's id. That dialog later calls onTaxiCancel.
                    String ride_id = Prefs.getString(getActivity(), "taxi_request_id", "");
                    clearTaxiRequest(getActivity());
                    loadAskTaxiUI();

                    TaxiCancelFeedbackDialogFragment taxiCancelFeedbackDialogFragment =  TaxiCancelFeedbackDialogFragment.newInstance(ride_id, TaxiFragment.this);
                    taxiCancelFeedbackDialogFragment.show(getFragmentManager(), "TaxiCancelDialog");
                    }
                }
              });
              modifyTaxiRequest.execute();

            }

            @Override
            public void onCancel() {
            }
          });

          confirmDialogFragment.show(getFragmentManager(), "confirmDialog");
        }
      });
    }

    /**
     * Set the board event
     */
    private void setBoardEvent() {
      mButtonBoard.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mProgressDialog = ProgressDialogFragment.newInstance(R.string.loading);
          mProgressDialog.show(getFragmentManager(), "progress");
          // Sets the request to in_transit. On success loadUI fetches the new state and shows the
          // in-transit screen; on failure the current screen stays.
          ModifyTaxiRequest modifyTaxiRequest = new ModifyTaxiRequest(Prefs.getString(getActivity(), "login_cookie",""), "oid" + Prefs.getString(getActivity(), "taxi_request_id","") , "in_transit", new ModifyTaxiRequest.ModifyTaxiRequestListener() {
            @Override
            public void onModifyTaxiRequest(int result) {
              if (mProgressDialog != null)
                mProgressDialog.dismissAllowingStateLoss();
              if (result != -1)
                showErrorDialog(result, R.string.error);
              else
                loadUI();
            }
          });
          modifyTaxiRequest.execute();

        }
      });
    }

    /**
     * Set the end trip event
     */
    private void setEndTripEvent() {
      mButtonEndTrip.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mProgressDialog = ProgressDialogFragment.newInstance(R.string.loading);
          mProgressDialog.show(getFragmentManager(), "progress");
          // Sets the request to finished. On success the rating dialog opens, and its
          // onTaxiFeedback clears the stored request. Until then the id is kept, so a reload still
          // sees this trip.
          ModifyTaxiRequest modifyTaxiRequest = new ModifyTaxiRequest(Prefs.getString(getActivity(), "login_cookie",""), "oid" + Prefs.getString(getActivity(), "taxi_request_id",""), "finished", new ModifyTaxiRequest.ModifyTaxiRequestListener() {
            @Override
            public void onModifyTaxiRequest(int result) {
              if (mProgressDialog != null)
                mProgressDialog.dismissAllowingStateLoss();
              if (result != -1)
                showErrorDialog(result, R.string.error);
              else {
                TaxiFeedbackDialogFragment taxiFeedbackDialogFragment =  TaxiFeedbackDialogFragment.newInstance(TaxiFragment.this);
                taxiFeedbackDialogFragment.show(getFragmentManager(), "TaxiFeedbackDialog");
              }
            }
          });
          modifyTaxiRequest.execute();
        }
      });
    }

    /**
     * Clear the request fields
     * @param activity the activity used
     */
    private void clearTaxiRequest(Activity activity) {
      // Values are overwritten with empty ones rather than removed, and loadUI treats an empty id
      // as no request.
      if (activity == null)
        return;

      // set the params to the preferences

      Prefs.setString(activity,"taxi_request_id", "");
      Prefs.setString(activity, "taxi_request_address", "");
      Prefs.setString(activity, "taxi_request_annotation", "");
      Prefs.setLocation(activity, "taxi_request_location", new Location(""));
    }

    /**
     * Load the UI for the current state of the application using the id
     */
    public void loadUI() {
      // This is called from onAttach, onCreateView, onMapReady and the polls. It only does work
      // once the activity, the map and the views all exist.
      if (getActivity() == null || mMap == null || mTextViewTaxiStatusTitle == null)
        return;

      String id = Prefs.getString(getActivity(), "taxi_request_id", "");

      if (id.equals("")) {
        loadAskTaxiUI();
        return;
      }

      try {
        // For example, stored id abc gives the path /taxi/request with the query id=oidabc.
        URI uri = new URI("http", "api.example:26544", "/taxi/request", "id=oid" + id, null);

        GetTaxiRequestDetail getTaxiRequestDetail = new GetTaxiRequestDetail(uri.toASCIIString(), Prefs.getString(getActivity(), "login_cookie",""), this);
        getTaxiRequestDetail.execute();
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // This also runs when the retained fragment attaches to a new activity, but it usually
      // returns early because the map or views are not ready yet.
      loadUI();
    }

    @Override
    public void onMapScrollStopped(LatLng position) {
      // Rebuilds the ask screen so that the address follows the new map centre.
      loadAskTaxiUI();
    }
  }
}
