/*
 * Checks votes on a place, both from its details header and from a feed card. Each view's counts
 * and marks are read as one "up/down/favorite" string and compared with the backend's item counts
 * and the user's mark lists. tap() waits for the vote icon's animation to end, so the assertions
 * after it see the view as the server's answer left it. A vote without login must show the error
 * dialog and leave the server counts unchanged.
 */
package cr.didi.didi;

import static cr.didi.didi.PlaceDetailsTest.CAFE;
import static cr.didi.didi.PlaceDetailsTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Backend;

/** Votes on the place header and on feed cards: up clears down and the reverse, favorite stands alone. */
public class VoteTest extends AppTestBase {
    static final String LIBRERIA = "5a0000000000000000000101";
    static final String LUIS = "5b0000000000000000000002";

    // Counts and marks as "up/down/favorite", a mark shown as "*": e.g. "11*/1/5".
    static String votes(View view) {
        return count(view, R.id.textViewUpVotes, R.id.imageViewUpVotes, R.drawable.ic_like) + "/"
                + count(view, R.id.textViewDownVotes, R.id.imageViewDownVotes, R.drawable.ic_dislike) + "/"
                + count(view, R.id.textViewFavorites, R.id.imageViewFavorites, R.drawable.ic_favorite);
    }

    static String count(View view, int text, int image, int active) {
        ImageView mark = view.findViewById(image);
        // A count is marked only when its icon was created from the active drawable; any other
        // drawable gives no star.
        boolean on = shadowOf(mark.getDrawable()).getCreatedFromResId() == active;
        return ((TextView) view.findViewById(text)).getText() + (on ? "*" : "");
    }

    /** Taps the vote and waits until its icon stops turning (the server has answered). */
    static void tap(View view, int layout, int image) {
        view.findViewById(layout).performClick();
        // The icon animates while the vote is in flight, so a null animation means the answer has
        // been applied.
        waitFor(() -> view.findViewById(image).getAnimation() == null);
    }

    static String errorText(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the main looper so the error dialog fragment is attached before the lookup.
        DialogFragment error = (DialogFragment) activity.getFragmentManager().findFragmentByTag("error");
        return ((TextView) error.getDialog().findViewById(R.id.textViewMessage)).getText().toString();
    }

    /** The server's counts of the item as "up/down/favorite". */
    static String counts(JSONObject state, String id) throws Exception {
        JSONArray items = state.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // The counts sit in the item's interaction object; null is returned when no item has
            // the id.
            JSONObject counts = items.getJSONObject(i).getJSONObject("interaction");
            if (items.getJSONObject(i).getString("_id").equals(id)) {
                return counts.getInt("upvote") + "/" + counts.getInt("downvote") + "/" + counts.getInt("epic");
            }
        }
        return null;
    }

    static String marks(JSONObject state, String userId, String itemId) throws Exception {
        JSONArray users = state.getJSONArray("users");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            for (String kind : new String[]{"upvote", "downvote", "epic"}) {
                JSONArray ids = user.optJSONArray(kind);
                // Only the given user's arrays count, checked in the order upvote, downvote, epic,
                // so the result reads e.g. "downvote epic".
                if (user.getString("_id").equals(userId) && ids != null && ids.toString().contains(itemId)) {
                    marks.append(kind).append(" ");
                }
            }
        }
        return marks.toString().trim();
    }

    @Test
    public void placeVoteWithoutLogInShowsTheErrorAndSendsNothing() throws Exception {
        knownLocation();
        PlaceDetailsActivity activity = open(app, CAFE);
        View header = activity.getWindow().getDecorView();
        header.findViewById(R.id.layoutUpVotes).performClick();
        // The header and the server both keep the seeded counts.
        assertEquals("You need to log in to do that.", errorText(activity));
        assertEquals("10/1/5", votes(header));
        assertEquals("10/1/5", counts(Backend.state(), CAFE));
    }

    @Test
    public void placeVotesChangeAtOnceAndTheServerAndAReloadAgree() throws Exception {
        knownLocation();
        logIn("luis@example.com", "secret2");
        PlaceDetailsActivity activity = open(app, CAFE);
        View header = activity.getWindow().getDecorView();
        assertEquals("10/1/5", votes(header));

        tap(header, R.id.layoutUpVotes, R.id.imageViewUpVotes);
        assertEquals("11*/1/5", votes(header));
        tap(header, R.id.layoutDownVotes, R.id.imageViewDownVotes);
        assertEquals("10/2*/5", votes(header));
        tap(header, R.id.layoutFavorites, R.id.imageViewFavorites);
        assertEquals("10/2*/6*", votes(header));
        tap(header, R.id.layoutUpVotes, R.id.imageViewUpVotes);
        assertEquals("11*/1/6*", votes(header));
        tap(header, R.id.layoutUpVotes, R.id.imageViewUpVotes);
        assertEquals("10/1/6*", votes(header));
        tap(header, R.id.layoutDownVotes, R.id.imageViewDownVotes);
        assertEquals("10/2*/6*", votes(header));

        JSONObject state = Backend.state();
        // The server keeps Luis's down and favorite marks, matching the last view.
        assertEquals("downvote epic", marks(state, LUIS, CAFE));
        assertEquals("10/2/6", counts(state, CAFE));
        // A freshly opened screen loads the same marks and counts from the server.
        assertEquals("10/2*/6*", votes(open(app, CAFE).getWindow().getDecorView()));
    }

    @Test
    public void feedCardVoteWithoutLogInShowsTheError() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        reportLocation(LAT, LNG);
        ListView list = main.findViewById(R.id.listViewFeed);
        // Both conditions are awaited: the cards are laid out and the feed has loaded.
        waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getCount() > 20);
        // Feed cards use the relativeLayout vote ids, where the header uses the layout ids.
        list.getChildAt(0).findViewById(R.id.relativeLayoutUpVotes).performClick();
        assertEquals("You need to log in to do that.", errorText(main));
    }

    @Test
    public void feedCardVotesChangeAtOnceAndTheServerAgrees() throws Exception {
        logIn("luis@example.com", "secret2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        reportLocation(LAT, LNG);
        ListView list = main.findViewById(R.id.listViewFeed);
        waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getCount() > 20);
        View card = list.getChildAt(0);
        assertEquals("Libreria Mundo", ((TextView) card.findViewById(R.id.textViewCardTitle)).getText().toString());
        assertEquals("4/0/2", votes(card));

        tap(card, R.id.relativeLayoutDownVotes, R.id.imageViewDownVotes);
        // The card is redrawn through the adapter, reusing it as convertView, so the check covers
        // the adapter's stored state and not just the tapped views.
        assertEquals("4/1*/2", votes(list.getAdapter().getView(0, card, list)));
        tap(card, R.id.relativeLayoutUpVotes, R.id.imageViewUpVotes);
        assertEquals("5*/0/2", votes(list.getAdapter().getView(0, card, list)));
        tap(card, R.id.relativeLayoutFavorites, R.id.imageViewFavorites);
        assertEquals("5*/0/3*", votes(list.getAdapter().getView(0, card, list)));

        JSONObject state = Backend.state();
        // The server keeps Luis's up and favorite marks for this item, and its counts match the
        // card.
        assertEquals("upvote epic", marks(state, LUIS, LIBRERIA));
        assertEquals("5/0/3", counts(state, LIBRERIA));
    }
}
