/*
 * Drives the place details screen the way a user would, against the test backend's fixture items.
 * Each test opens an item by id through `controller`, which waits until the title changes from the
 * app name, because that change shows the details have loaded. The static helpers read the screen
 * as plain text. `texts` walks views depth-first and `rows` asks the list adapter for every row
 * below the header. Tab switches, gallery paging and dialogs finish asynchronously, so each check
 * after them either waits for a condition or idles the main looper first.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import cr.didi.didi.adapter.MoreInfoAdapter;
import cr.didi.didi.model.Place;

public class PlaceDetailsTest extends AppTestBase {
    /**
     * Fixture ids: CAFE is the place with all tabs filled; JAZZ_NIGHT is one of its events, and
     * its own menu_list is empty.
     */
    static final String CAFE = "5a0000000000000000000102";
    static final String JAZZ_NIGHT = "5a0000000000000000000201";

    /** Opens the place as a card or a link does and waits until its details show. */
    static PlaceDetailsActivity open(Context context, String id) {
        return controller(context, id).get();
    }

    static ActivityController<PlaceDetailsActivity> controller(Context context, String id) {
        Intent intent = new Intent(context, PlaceDetailsActivity.class).putExtra("extra_place_id", id);
        // `setup` runs create, start and resume, so the screen has started its load before the
        // wait below.
        ActivityController<PlaceDetailsActivity> controller = Robolectric.buildActivity(PlaceDetailsActivity.class, intent).setup();
        String label = context.getString(R.string.app_name);
        // The title starts as the app name and is replaced only once the item's data has arrived,
        // so comparing against the label is a load signal.
        waitFor(() -> !label.contentEquals(controller.get().getTitle()));
        return controller;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Collects TextView texts in depth-first order, parent before children, appending to `out` and
     * returning it so calls can chain; label/value pairs therefore come out adjacent when the
     * value view follows its label.
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** The rows the list draws below its header, as the list draws them. */
    static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Starts at the header count so that header views are skipped. Passing a null convertView
        // makes the adapter inflate a fresh row on each call, which is also what triggers any work
        // done while a row is drawn.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    static List<String> rowTexts(ListView list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) {
            texts(row, out);
        }
        return out;
    }

    static String dialogText(PlaceDetailsActivity activity, String tag) {
        // Idling runs the pending fragment transaction; before that, `findFragmentByTag` can still
        // return null for a dialog just shown.
        shadowOf(Looper.getMainLooper()).idle();
        return text(((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog()
                .getWindow().getDecorView(), R.id.textViewMessage);
    }

    @Test
    public void detailsShowThePlaceItsMarkerAndItsTabs() {
        knownLocation();
        PlaceDetailsActivity activity = open(app, CAFE);
        View screen = activity.getWindow().getDecorView();
        assertEquals("Cafe Aroma", activity.getTitle().toString());
        assertEquals("Place", text(screen, R.id.textViewPlaceDetailsType));
        assertEquals("Coffee from the Central Valley, roasted every morning.",
                text(screen, R.id.textViewPlaceDetailsDescription));
        assertEquals("Calle 7, Avenida 1, San Jose", text(screen, R.id.textViewAddress));
        assertEquals("10 1 5", text(screen, R.id.textViewUpVotes) + " " + text(screen, R.id.textViewDownVotes)
                + " " + text(screen, R.id.textViewFavorites));
        // The map container must hold exactly one child view once the place is shown.
        ViewGroup map = activity.findViewById(R.id.map);
        assertEquals(1, map.getChildCount());

        ListView list = activity.findViewById(R.id.listViewPlaceDetails);
        assertTrue(rowTexts(list).containsAll(Arrays.asList("Counter", "+50622220202", "Mobile", "+50688880202",
                "hola@aroma.example", "http://www.aroma.example", "Monday-Friday", "7:00 - 19:00",
                "Saturday-Sunday", "8:00 - 14:00", "facebook", "https://twitter.example/aroma")));

        // Each tab loads its list asynchronously, so the rows are awaited rather than read at
        // once.
        activity.findViewById(R.id.layoutPromotions).performClick();
        waitFor(() -> rowTexts(list).containsAll(Arrays.asList("Cappuccino 2x1", "Free dessert")));
        activity.findViewById(R.id.layoutEvents).performClick();
        waitFor(() -> rowTexts(list).containsAll(Arrays.asList("Jazz night", "Coffee tasting")));
        activity.findViewById(R.id.layoutProducts).performClick();
        waitFor(() -> rowTexts(list).containsAll(Arrays.asList("Tarrazu coffee", "Typical breakfast")));

        // Tapping the tab already shown keeps its list (and scroll position) as it is.
        ListAdapter shown = list.getAdapter();
        activity.findViewById(R.id.layoutProducts).performClick();
        // Reference equality proves no new adapter was set. A fresh adapter would reset the list's
        // scroll position.
        assertTrue(shown == list.getAdapter());
    }

    /** The gallery pages by items: the 4 images (3 columns) come once each, in 2 rows; a tap opens one. */
    @Test
    public void galleryShowsEachImageOnceAndOpensTheFullImage() throws Exception {
        knownLocation();
        ActivityController<PlaceDetailsActivity> controller = controller(app, CAFE);
        PlaceDetailsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listViewPlaceDetails);
        activity.findViewById(R.id.layoutGallery).performClick();
        // At least 4 thumbnails must appear before the paging passes below, so the first page is
        // on screen.
        waitFor(() -> thumbnails(list).size() >= 4);
        // Drawing the rows draws the footer too, which asks for more while the total is not reached.
        for (int pass = 0; pass < 3; pass++) {
            thumbnails(list);
            // The sleep lets a background request triggered by the footer finish, and the idle
            // then delivers its result on the main thread; three passes allow for several pages.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<ImageView> thumbnails = thumbnails(list);
        List<Object> urls = new ArrayList<>();
        for (ImageView thumbnail : thumbnails) {
            urls.add(thumbnail.getTag());
        }
        String media = "http://api.example:26544/media/";
        // Tags hold each thumbnail's URL, in order; any image repeated across pages would make
        // this list longer than 4.
        assertEquals(Arrays.asList(media + "orange.png", media + "green.png", media + "red.png", media + "yellow.png"), urls);
        // 4 images at 3 per row need ceil(4/3) = 2 rows; a footer row would make this 3.
        assertEquals(2, rows(list).size());

        // Index 2 is the third thumbnail, red.png, which the full-image dialog must show.
        thumbnails.get(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment image = (DialogFragment) activity.getFragmentManager().findFragmentByTag("ImageDialogFragment");
        assertEquals(media + "red.png", image.getDialog().findViewById(R.id.imageViewImage).getTag());

        // a rotation keeps the full image open
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After `recreate` the controller holds a new activity, so the dialog is looked up again
        // through it; the restored fragment must keep the same URL.
        image = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("ImageDialogFragment");
        assertEquals(media + "red.png", image.getDialog().findViewById(R.id.imageViewImage).getTag());
    }

    /**
     * Rows without a `linearLayoutGallery` child, such as a footer, are skipped by the null check
     * in the loop condition.
     */
    static List<ImageView> thumbnails(ListView list) {
        List<ImageView> thumbnails = new ArrayList<>();
        for (View row : rows(list)) {
            ViewGroup gallery = row.findViewById(R.id.linearLayoutGallery);
            for (int i = 0; gallery != null && i < gallery.getChildCount(); i++) {
                thumbnails.add((ImageView) gallery.getChildAt(i));
            }
        }
        return thumbnails;
    }

    /** An item with an empty menu_list shows only the info tab; its parent place is named and links to it. */
    @Test
    public void eventLinksItsParentPlace() throws Exception {
        knownLocation();
        PlaceDetailsActivity activity = open(app, JAZZ_NIGHT);
        assertEquals("Event", text(activity.getWindow().getDecorView(), R.id.textViewPlaceDetailsType));
        // The share text joins the item type and name, a line break, the description, the parent
        // place's name and the item link. Here the description is short, so it stays whole.
        assertEquals("Event: Jazz night." + System.lineSeparator() + "Live jazz trio on the terrace. of Cafe Aroma."
                        + " More information at https://www.app.example/item?id=" + JAZZ_NIGHT,
                chooserIntent(activity, "share.xml").getStringExtra(Intent.EXTRA_TEXT));
        // With an empty menu_list every content tab is hidden and only the info tab stays visible.
        for (int tab : new int[]{R.id.layoutPromotions, R.id.layoutEvents, R.id.layoutProducts, R.id.layoutGallery}) {
            assertEquals(View.GONE, activity.findViewById(tab).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutMoreInfo).getVisibility());

        ListView list = activity.findViewById(R.id.listViewPlaceDetails);
        // Row 0 is the info row, which names the parent place and shows the event date.
        View info = rows(list).get(0);
        List<String> shown = texts(info, new ArrayList<>());
        assertTrue(shown.containsAll(Arrays.asList("Cafe Aroma", "2025/07/04")));
        clickText(info, "Cafe Aroma");
        // Clicking the parent's name must start this same screen with the parent's id as the
        // extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CAFE, next.getStringExtra("extra_place_id"));
    }

    /** A product_service item is labelled by its product_type: "service" gives Service, any other Product. */
    @Test
    public void productTypeNamesTheItem() {
        knownLocation();
        PlaceDetailsActivity service = open(app, "5a0000000000000000000302");
        assertEquals("Service", text(service.getWindow().getDecorView(), R.id.textViewPlaceDetailsType));
        PlaceDetailsActivity product = open(app, "5a0000000000000000000303");
        assertEquals("Product", text(product.getWindow().getDecorView(), R.id.textViewPlaceDetailsType));
    }

    /**
     * Clicks every TextView in the tree whose text matches exactly, not just the first. A name
     * shown twice would be clicked twice.
     */
    static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clickText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    @Test
    public void shareNavigateAndCallCarryThePlace() throws Exception {
        knownLocation();
        PlaceDetailsActivity activity = open(app, CAFE);

        // The share provider's intent is read from its chooser model, because no activity is
        // started until an app is picked.
        Intent share = chooserIntent(activity, "share.xml");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The long description is cut and ends in "...", unlike the short event description in
        // `eventLinksItsParentPlace`.
        assertEquals("Place: Cafe Aroma." + System.lineSeparator()
                        + "Coffee from the Central Valley, roasted every... More information at"
                        + " https://www.app.example/item?id=" + CAFE,
                share.getStringExtra(Intent.EXTRA_TEXT));
        Intent navigate = chooserIntent(activity, "navigate.xml");
        // The destination is the place's stored coordinates, 9.935 and -84.08, as a daddr query.
        assertEquals(Uri.parse("http://maps.google.com/maps?daddr=9.935,-84.08"), navigate.getData());

        activity.findViewById(R.id.layoutCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The call button dials the first listed phone, the Counter number.
        assertEquals(Uri.parse("tel:+50622220202"), dial.getData());
    }

    /** The intent an action bar share button (ShareActionProvider) hands to the chosen app. */
    static Intent chooserIntent(Context context, String historyFile) throws Exception {
        // The hidden `ActivityChooserModel` class is reached by reflection. Its static `get`
        // returns the model kept for that context and history file name, so "share.xml" and
        // "navigate.xml" select the two different providers.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, context), ClassParameter.from(String.class, historyFile));
        return ReflectionHelpers.callInstanceMethod(model, "getIntent");
    }

    @Test
    public void brokenLinkReportReachesTheServer() throws Exception {
        knownLocation();
        PlaceDetailsActivity activity = open(app, CAFE);
        activity.findViewById(R.id.relativeLayoutBrokenLink).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("brokenLink")).getDialog()
                .getWindow().getDecorView();
        ((Spinner) dialog.findViewById(R.id.spinnerMain)).setSelection(1);
        ((EditText) dialog.findViewById(R.id.editTextOther)).setText("The number changed");
        dialog.findViewById(R.id.buttonAccept).performClick();

        // The report is sent asynchronously; the "info" dialog appears only after the server
        // answers.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("info") != null);
        assertEquals("Thank you!", dialogText(activity, "info"));
        // `Backend.state()` exposes what the test server recorded, and the first report is this
        // one.
        JSONObject report = Backend.state().getJSONArray("reports").getJSONObject(0);
        assertEquals("Wrong phone number", report.getString("type"));
        assertEquals("The number changed", report.getString("comment"));
    }

    @Test
    public void rideButtonRequestsARideFromHereToThePlace() {
        knownLocation();
        PlaceDetailsActivity activity = open(app, CAFE);
        activity.findViewById(R.id.uberRequestButton).performClick();
        Intent ride = shadowOf(activity).getNextStartedActivity();
        Uri uri = ride.getData();
        assertEquals("stubride", uri.getScheme());
        // Pickup is the known device location set by `knownLocation`, with a fixed nickname.
        // Dropoff comes from the place's coordinates, name and address.
        assertEquals(String.valueOf(LAT), uri.getQueryParameter("pickup_latitude"));
        assertEquals(String.valueOf(LNG), uri.getQueryParameter("pickup_longitude"));
        assertEquals("Current location", uri.getQueryParameter("pickup_nickname"));
        assertEquals("9.935", uri.getQueryParameter("dropoff_latitude"));
        assertEquals("-84.08", uri.getQueryParameter("dropoff_longitude"));
        assertEquals("Cafe Aroma", uri.getQueryParameter("dropoff_nickname"));
        assertEquals("Calle 7, Avenida 1, San Jose", uri.getQueryParameter("dropoff_address"));
    }

    /** Schedule keys: start/end labels, day code letters to day names, values joined with " - ". */
    @Test
    public void scheduleDayCodesBecomeDayNames() throws Exception {
        knownLocation();
        PlaceDetailsActivity activity = open(app, CAFE);
        // org.json accepts single-quoted names and strings, which keeps this inline fixture
        // readable. Only the schedule part matters to the test.
        Place place = new Place(new JSONObject("{'interaction':{'upvote':0,'downvote':0,'epic':0},"
                + "'location':{'lat':9.9,'long':-84.0},'name':'N','type':'place','menu_list':{},"
                + "'schedule':{'start':'9:00','end':['22:00'],'T-R':['8:00','12:00','14:00'],'W':'Closed','S-U':[]}}"));
        // A null convertView and parent make the adapter inflate row 0 on its own, without
        // attaching it to a list.
        View row = new MoreInfoAdapter(activity, place).getView(0, null, null);
        List<String> shown = texts(row, new ArrayList<>());
        // Each label maps to its value. "start" and "end" become Starts and Ends. A string value
        // is shown as it is, and an array is joined with " - ", e.g. ['8:00','12:00','14:00']
        // gives "8:00 - 12:00 - 14:00". An empty array gives "". Day-code letters become day names
        // joined by "-".
        for (String[] pair : new String[][]{{"Starts", "9:00"}, {"Ends", "22:00"},
                {"Tuesday-Thursday", "8:00 - 12:00 - 14:00"}, {"Wednesday", "Closed"}, {"Saturday-Sunday", ""}}) {
            int at = shown.indexOf(pair[0]);
            assertTrue(pair[0], at >= 0);
            // The value must be the very next text after its label in depth-first order, so the
            // layout has to keep each value view right after its label.
            assertEquals(pair[1], shown.get(at + 1));
        }
    }
}
