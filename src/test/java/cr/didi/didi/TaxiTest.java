/*
 * Drives the taxi screen through whole rides and compares what the screen shows with the records
 * Backend.state() returns. Opening waits for the device location to be turned into an address, and
 * a request is created through the ask dialog. The request is then moved on either by letting the
 * 30-second poll run or by handing request details straight to the screen's retained fragment. The
 * helpers share the controller and activity fields, which rotate() replaces, so every view lookup
 * after a rotation goes through them again.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.Backend;
import cr.didi.didi.model.TaxiRequestDetail;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.web.CreateTaxiRequest;

/**
 * The class-level shadow gives every test a geocoder that resolves any point to ADDRESS; the one
 * test that overrides it with ShadowNoGeocoder gets no address instead.
 */
@Config(shadows = TaxiTest.ShadowStreetGeocoder.class)
public class TaxiTest extends AppTestBase {
    /**
     * open() waits for this exact status text, so it must match how the screen joins the shadow's
     * address line and locality; request annotations also begin with it.
     */
    static final String ADDRESS = "Avenida Central, San Jose";

    /** The device geocoder: every point is on Avenida Central, San Jose. */
    @Implements(Geocoder.class)
    public static class ShadowStreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Avenida Central");
            address.setLocality("San Jose");
            return Arrays.asList(address);
        }
    }

    /** The device geocoder without a geocoding service: it finds nothing. */
    @Implements(Geocoder.class)
    public static class ShadowNoGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Returning null rather than an empty list makes the screen show its
            // error_getting_address text, which the test using this shadow waits for.
            return null;
        }
    }

    /**
     * Set by open() and replaced by rotate(); a test body that kept its own reference across a
     * rotation would be holding the destroyed screen.
     */
    ActivityController<TaxiActivity> controller;
    TaxiActivity activity;

    /** Opens the taxi screen for a logged-in user and waits for the user and the address. */
    void openTaxi(String email, String password) {
        // Location and login must be in place first, because open() builds the screen at once and
        // waits for the address it resolves.
        knownLocation();
        logIn(email, password);
        open(ADDRESS);
    }

    void open(String address) {
        controller = Robolectric.buildActivity(TaxiActivity.class).setup();
        activity = controller.get();
        // Both conditions must hold: the address has arrived and the progress dialog has gone, so
        // later steps start from a settled screen.
        waitFor(() -> address.equals(text(R.id.textViewTaxiStatus))
                && activity.getFragmentManager().findFragmentByTag("ProgressDialogFragment") == null);
    }

    /** A rotation: the screen is built again, its retained parts kept. */
    void rotate() {
        // recreate() destroys and rebuilds the activity; dialog fragments shown before it come
        // back through the new fragment manager, which the rotation steps rely on.
        controller.recreate();
        activity = controller.get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The buttons shown, by id without "button": AskTaxi, Board, BoardDisabled, EndTrip, Cancel. */
    String buttons() {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.buttonAskTaxi, R.id.buttonBoard, R.id.buttonBoardDisabled, R.id.buttonEndTrip, R.id.buttonCancel}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                // substring(6) drops the "button" prefix of the resource entry name, e.g.
                // buttonBoardDisabled gives BoardDisabled; the result follows the order of the id
                // array, not the layout.
                shown.append(activity.getResources().getResourceEntryName(id).substring(6)).append(' ');
            }
        }
        // trim removes the trailing space; when no button is visible the result is "".
        return shown.toString().trim();
    }

    View dialog(String tag) {
        // Fragment transactions are committed through the main looper, so it is drained before the
        // lookup; without this the dialog may not be attached yet.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // A missing fragment makes this throw NullPointerException, which fails the calling test
        // at once.
        return fragment.getDialog().getWindow().getDecorView();
    }

    String dialogText(String tag) {
        return ((TextView) dialog(tag).findViewById(R.id.textViewMessage)).getText().toString();
    }

    void askTaxi(String details) {
        activity.findViewById(R.id.buttonAskTaxi).performClick();
        View ask = dialog("TaxiAskDialogFragment");
        // The ask dialog must show the resolved address before anything is typed.
        assertEquals(ADDRESS, ((TextView) ask.findViewById(R.id.textViewAddress)).getText().toString());
        ((EditText) ask.findViewById(R.id.editTextTaxiDetails)).setText(details);
        ask.findViewById(R.id.buttonAccept).performClick();
        // A stored request id means the server answered the create call; the screen's state is
        // checked only after that.
        waitFor(() -> !Prefs.getString(activity, "taxi_request_id", "").isEmpty());
    }

    /** Lets the 30 s poll run and waits for the screen title it brings. */
    void poll(String title) {
        // idleFor moves the main looper clock 30 s forward and runs what falls due, including the
        // next status poll; the title is then awaited because the poll's answer arrives
        // asynchronously.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> title.equals(text(R.id.textViewTaxiStatusTitle)));
    }

    static JSONObject last(String list) throws Exception {
        JSONArray all = Backend.state().getJSONArray(list);
        // Takes the final entry, which the tests treat as the newest; an empty list makes
        // getJSONObject throw.
        return all.getJSONObject(all.length() - 1);
    }

    @Test
    public void rideGoesFromRequestToRating() throws Exception {
        openTaxi("ana@example.com", "secret1");
        MapFragment map = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
        // The one-element array lets the lambda store the map, since a local it captures must be
        // effectively final.
        GoogleMap[] held = new GoogleMap[1];
        map.getMapAsync(m -> held[0] = m);
        // getMapAsync delivers its callback through the main looper, so the callback has run only
        // after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LAT, held[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(LNG, held[0].getCameraPosition().target.longitude, 1e-9);
        assertEquals("AskTaxi", buttons());

        askTaxi("Green gate");
        assertEquals("Looking for a taxi…", text(R.id.textViewTaxiStatusTitle));
        assertEquals("BoardDisabled Cancel", buttons());
        JSONObject request = last("taxi_requests");
        // The annotation is the address with the typed details appended after one space.
        assertEquals(ADDRESS + " Green gate", request.getString("annotation"));
        // No setting was changed here, so the request goes out with cash.
        assertEquals("cash", request.getString("payment_method"));
        assertEquals(LAT, request.getJSONObject("initial_location").getDouble("lat"), 1e-6);

        // Each 30 s poll finds the request one step further on, and the titles follow the table in
        // eachStateShowsItsScreen: assigning, on its way, arrived.
        poll("Assigning a driver…");
        poll("Your taxi is on its way");
        assertEquals("License plate: TSJ-101", text(R.id.textViewTaxiStatus));
        assertEquals("Board Cancel", buttons());
        poll("Your taxi has arrived");

        // Boarding is answered directly, so the in-transit title is awaited without a poll.
        activity.findViewById(R.id.buttonBoard).performClick();
        waitFor(() -> "On the way to your destination".equals(text(R.id.textViewTaxiStatusTitle)));
        assertEquals("EndTrip", buttons());
        activity.findViewById(R.id.buttonEndTrip).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("TaxiFeedbackDialog") != null);
        // Rotating while the rating dialog is open checks that it survives the rebuild; its views
        // are then fetched again from the new activity.
        rotate();
        View rating = dialog("TaxiFeedbackDialog");
        ((RatingBar) rating.findViewById(R.id.ratingBarFeedback)).setRating(4);
        ((EditText) rating.findViewById(R.id.editTextTaxiFeedback)).setText("Kind driver");
        rating.findViewById(R.id.buttonAccept).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("info") != null);
        // The closing info dialog must survive a second rotation too.
        rotate();
        assertEquals("Thank you!", dialogText("info"));

        JSONObject feedback = last("feedback");
        assertEquals(4, feedback.getInt("rating"));
        assertEquals("Kind driver", feedback.getString("comment"));
        // After the trip is ended and rated, the server's request is finished.
        assertEquals("finished", last("taxi_requests").getString("state"));
        // Awaited, because the ask button comes back only once the screen has caught up with the
        // finished request.
        waitFor(() -> "AskTaxi".equals(buttons()));
    }

    @Test
    public void cancelAsksForTheReason() throws Exception {
        openTaxi("ana@example.com", "secret1");
        askTaxi("");
        activity.findViewById(R.id.buttonCancel).performClick();
        // Cancelling first asks for confirmation under the tag confirmDialog; only accepting it
        // brings up the reason dialog.
        dialog("confirmDialog").findViewById(R.id.buttonAccept).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("TaxiCancelDialog") != null);
        // The screen already offers a new request while the reason dialog is still open.
        assertEquals("AskTaxi", buttons());
        rotate();
        View reason = dialog("TaxiCancelDialog");
        ((Spinner) reason.findViewById(R.id.spinnerMain)).setSelection(2);
        ((EditText) reason.findViewById(R.id.editTextOther)).setText("Sorry");
        reason.findViewById(R.id.buttonAccept).performClick();
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("info") != null);
        assertEquals("Thank you!", dialogText("info"));

        assertEquals("canceled", last("taxi_requests").getString("state"));
        JSONObject feedback = last("feedback");
        assertEquals("I changed my plans", feedback.getString("cancel_reason"));
        assertEquals("Sorry", feedback.getString("comment"));
        assertEquals(0, feedback.getInt("rating"));
    }

    @Test
    public void userWithoutPhoneIsOfferedTheProfile() throws Exception {
        // Asking with this account brings up a prompt to add a phone number instead of the ask
        // dialog.
        openTaxi("sofia@example.com", "secret3");
        activity.findViewById(R.id.buttonAskTaxi).performClick();
        // The prompt is read only after a rotation, so it must be retained.
        rotate();
        assertEquals("Add your phone number to your profile to request a taxi. Open your profile now?",
                dialogText("dialogFragment"));
        dialog("dialogFragment").findViewById(R.id.buttonAccept).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Declining to ask sent nothing: the backend holds no taxi request.
        assertEquals(0, Backend.state().getJSONArray("taxi_requests").length());
    }

    /** No location closes the screen; with no address found it says so; before the user is known Ask does nothing. */
    @Test
    @Config(shadows = ShadowNoGeocoder.class)
    public void screenCopesWithoutLocationAddressOrUser() {
        // No location has been set yet, so the screen finishes itself right after setup.
        activity = Robolectric.buildActivity(TaxiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        knownLocation();
        // With ShadowNoGeocoder the status line shows the error_getting_address string where the
        // address would be, and open() waits for that text.
        open(activity.getString(R.string.error_getting_address));
        // No one has logged in, so the tap opens neither the phone prompt nor the ask dialog.
        activity.findViewById(R.id.buttonAskTaxi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("dialogFragment"));
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("TaxiAskDialogFragment"));
    }

    @Test
    public void settingsGoWithTheNextRequest() throws Exception {
        openTaxi("ana@example.com", "secret1");
        // The settings dialog is reached through the options menu item.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        View settings = dialog("TaxiSettingsDialogFragment");
        // Tapping the card row picks card payment and the disabled row turns on wheelchair; Accept
        // keeps both for the next request.
        settings.findViewById(R.id.layoutPaymentCard).performClick();
        settings.findViewById(R.id.layoutDisabled).performClick();
        settings.findViewById(R.id.buttonAccept).performClick();

        askTaxi("");
        JSONObject request = last("taxi_requests");
        assertEquals("card", request.getString("payment_method"));
        assertTrue(request.getBoolean("wheelchair"));
    }

    void show(String state) throws Exception {
        // The fragment under "my_fragment" is the one the screen retains; calling
        // onTaxiRequestDetail on it makes the screen react to a state without asking the server.
        TaxiActivity.TaxiFragment fragment = (TaxiActivity.TaxiFragment) activity.getFragmentManager().findFragmentByTag("my_fragment");
        // org.json accepts the single quotes; the id and plate are fixed, so every call differs
        // only in its state.
        fragment.onTaxiRequestDetail(new TaxiRequestDetail(new JSONObject("{'state':'" + state
                + "','_id':{'$oid':'x'},'driver_details':{'taxi_license_plate':'TSJ-909'}}")));
        // Runs what the handler posted, such as a dialog the state brings up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each state's title and buttons; cancelled in both spellings clears the request; timed out offers a retry. */
    @Test
    public void eachStateShowsItsScreen() throws Exception {
        openTaxi("ana@example.com", "secret1");
        askTaxi("Green gate");
        // Each row holds the state, its title and its visible buttons, and for the driver states
        // the status line with the plate sent by show().
        String[][] screens = {
                {"sent", "Looking for a taxi…", "BoardDisabled Cancel"},
                {"pending", "Assigning a driver…", "BoardDisabled Cancel"},
                {"assigned", "Assigning a driver…", "BoardDisabled Cancel"},
                {"accepted", "Your taxi is on its way", "Board Cancel", "License plate: TSJ-909"},
                {"arrived", "Your taxi has arrived", "Board Cancel", "License plate: TSJ-909"},
                {"in_transit", "On the way to your destination", "EndTrip"}};
        for (String[] screen : screens) {
            show(screen[0]);
            // The state is the assertion message, so a failure names its row.
            assertEquals(screen[0], screen[1], text(R.id.textViewTaxiStatusTitle));
            assertEquals(screen[0], screen[2], buttons());
            if (screen.length > 3) {
                assertEquals(screen[3], text(R.id.textViewTaxiStatus));
            }
        }
        // finished restores the ask button but leaves the stored request id, which is saved here
        // to restore before each cancel round.
        show("finished");
        assertEquals("AskTaxi", buttons());
        String id = Prefs.getString(activity, "taxi_request_id", "");
        assertTrue(!id.isEmpty());

        show("timed_out");
        // timed_out asks whether to keep waiting; accepting sends a new request with the same
        // annotation.
        assertEquals("No taxi has confirmed yet. Do you want to keep waiting?", dialogText("confirm"));
        dialog("confirm").findViewById(R.id.buttonAccept).performClick();
        // The app has the new request's id once the server's answer is delivered.
        waitFor(() -> !Prefs.getString(activity, "taxi_request_id", "").equals(id));
        // Two requests on the server: the one from askTaxi and the retry.
        assertEquals(2, Backend.state().getJSONArray("taxi_requests").length());
        assertEquals("Looking for a taxi…", text(R.id.textViewTaxiStatusTitle));
        assertEquals(ADDRESS + " Green gate", last("taxi_requests").getString("annotation"));

        for (String cancelled : new String[]{"canceled", "cancelled"}) {
            // Both spellings start from the same stored id, and each must show the info dialog,
            // clear the id and bring back AskTaxi; the dialog is dismissed so the next round finds
            // its own.
            Prefs.setString(activity, "taxi_request_id", id);
            show(cancelled);
            assertEquals("The taxi request was cancelled.", dialogText("info"));
            assertEquals("", Prefs.getString(activity, "taxi_request_id", ""));
            assertEquals("AskTaxi", buttons());
            ((DialogFragment) activity.getFragmentManager().findFragmentByTag("info")).dismiss();
        }
    }

    /** The ask dialog offers the details of the last 5 different requests, oldest first, and keeps what was typed across a rotation. */
    @Test
    public void askDialogOffersTheLastFiveDetails() throws Exception {
        openTaxi("ana@example.com", "secret1");
        TaxiActivity.TaxiFragment fragment = (TaxiActivity.TaxiFragment) activity.getFragmentManager().findFragmentByTag("my_fragment");
        // Eight requests are sent straight through onTaxiAccept; d2 appears twice and one entry is
        // empty.
        for (String details : new String[]{"d1", "d2", "d3", "d2", "", "d4", "d5", "d6"}) {
            fragment.onTaxiAccept(ADDRESS, details);
        }
        waitFor(() -> Backend.state().optJSONArray("taxi_requests").length() == 8);
        // finished returns the screen to AskTaxi, so the ask dialog can be opened.
        show("finished");
        activity.findViewById(R.id.buttonAskTaxi).performClick();
        ((EditText) dialog("TaxiAskDialogFragment").findViewById(R.id.editTextTaxiDetails)).setText("Blue door");
        // The typed text must survive the rotation.
        rotate();
        assertEquals("Blue door", ((EditText) dialog("TaxiAskDialogFragment").findViewById(R.id.editTextTaxiDetails)).getText().toString());
        Spinner directions = dialog("TaxiAskDialogFragment").findViewById(R.id.spinnerLastDirections);
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < directions.getCount(); i++) {
            offered.add(directions.getItemAtPosition(i));
        }
        // An empty entry comes first, then the last five distinct non-empty details: from d1 d2 d3
        // d2 d4 d5 d6, d1 drops out and the repeated d2 keeps the place of its first use.
        assertEquals(Arrays.asList("", "d2", "d3", "d4", "d5", "d6"), offered);
        dialog("TaxiAskDialogFragment").findViewById(R.id.buttonAccept).performClick();
        waitFor(() -> Backend.state().optJSONArray("taxi_requests").length() == 9);
        // Accept sends the typed text, not a spinner entry.
        assertEquals(ADDRESS + " Blue door", last("taxi_requests").getString("annotation"));
    }

    /** Only the waiting states poll again after 30 s: in transit and an unknown state stop polling. */
    @Test
    public void onlyWaitingStatesPollAgain() throws Exception {
        openTaxi("ana@example.com", "secret1");
        // The request is created directly with the stored login cookie and its id is saved, so the
        // screen tracks it without the ask dialog.
        Location here = DiDiApplication.getLocation(activity);
        String[] id = new String[1];
        new CreateTaxiRequest(Prefs.getString(activity, "login_cookie", ""), "cash", false, ADDRESS, "", here,
                result -> id[0] = result.getId()).execute();
        waitFor(() -> id[0] != null);
        Prefs.setString(activity, "taxi_request_id", id[0]);

        // in_transit does not poll again: 31 s later nothing may have changed.
        show("in_transit");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // An unknown state shows the unreadable-response error and resets the buttons.
        show("lost");
        assertEquals("The server sent a response that could not be read.", dialogText("error"));
        assertEquals("AskTaxi", buttons());
        // With polling stopped, another 31 s plus a short sleep must still leave the server
        // request in its first state, sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Thread.sleep(500);
        assertEquals("sent", last("taxi_requests").getString("state"));

        // Showing sent restarts polling, and one poll moves the server's request on to pending.
        show("sent");
        poll("Assigning a driver…");
        assertEquals("pending", last("taxi_requests").getString("state"));
    }
}
