/*
 * Checks the nearby feed from three sides. On the main screen, cards page in as the list end is
 * drawn, with one map marker per card. The adapter on its own follows the paging token with its
 * first and later page sizes. The Feed model reads the backend's JSON fields.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import cr.didi.didi.adapter.FeedAdapter;
import cr.didi.didi.model.Feed;

public class FeedTest extends AppTestBase {
    private static final String NEAREST = "5a0000000000000000000101";

    @Test
    public void nearbyCardsPageInWithOneMarkerEachAndOpenTheirPlace() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        reportLocation(LAT, LNG);
        ListView list = main.findViewById(R.id.listViewFeed);
        // Waits until a real card, not a loading row, is first in the list.
        waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getItem(0) instanceof Feed);
        TextView title = list.getChildAt(0).findViewById(R.id.textViewCardTitle);
        assertEquals("Libreria Mundo", title.getText().toString());

        // Drawing the list end loads the second and last page: 20 + 7 cards and no extra row.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> list.getAdapter().getCount() == 27);
        ViewGroup map = (ViewGroup) main.getFragmentManager().findFragmentById(R.id.map).getView();
        // The map fragment's view holds one marker child per card, 27 in all.
        assertEquals(27, map.getChildCount());

        map.getChildAt(26).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaceDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Clicking the last marker opens the details screen for the last card's place.
        assertEquals(((Feed) list.getAdapter().getItem(26)).getPlaceId(), details.getStringExtra("extra_place_id"));

        list.setSelection(0);
        // Scrolling back redraws the top row, whose header opens the nearest place.
        waitFor(() -> list.getFirstVisiblePosition() == 0 && list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.relativeLayoutCardHeader).performClick();
        assertEquals(NEAREST, shadowOf(main).getNextStartedActivity().getStringExtra("extra_place_id"));
    }

    @Test
    public void pagesFollowTheTokenWithTheirSizesAndTheLastHasNoExtraRow() {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The last two arguments are the page sizes: 5 for the first request and 10 for each later
        // one.
        FeedAdapter adapter = new FeedAdapter(host, new ArrayList<Feed>(), 5, 10);
        ListView list = new ListView(host);
        adapter.loadData("http://api.example:26544/feed?location=" + LAT + "," + LNG, null, true);
        // The first page holds the first-time size; each drawn end row asks for the next page.
        int[] counts = {5 + 1, 15 + 1, 25 + 1, 27};
        for (int count : counts) {
            // Waiting for a Feed at count - 2 makes sure the row before the end row is a loaded
            // card.
            waitFor(() -> adapter.getCount() == count && adapter.getItem(count - 2) instanceof Feed);
            if (count != 27) {
                adapter.getView(count - 1, null, list);
            }
        }
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 27; i++) {
            ids.add(((Feed) adapter.getItem(i)).getPlaceId());
        }
        // 27 distinct ids show that no card was loaded twice across pages.
        assertEquals(27, ids.size());
    }

    @Test
    public void feedItemsReadTheBackendsFields() throws JSONException {
        Feed feed = new Feed(app, new JSONObject("{name:'Pizza',type:'product_service',product_type:'service',"
                + "_id:{$oid:'5a01'},location:{lat:9.5,long:-84.5},interaction:{upvote:3,downvote:1,epic:2},"
                + "user_interaction:['epic','downvote']}"));
        assertEquals("5a01", feed.getPlaceId());
        assertEquals(9.5, feed.getLat(), 0);
        assertEquals(-84.5, feed.getLon(), 0);
        // epic is the favorites count, and user_interaction marks which of the three the user
        // chose.
        assertEquals("3 1 2", feed.getUpVotes() + " " + feed.getDownVotes() + " " + feed.getFavorites());
        assertTrue(feed.isFavorited() && feed.isDownVoted());
        assertFalse(feed.isUpVoted());
        // product_type service chooses the service label, and the map icon here is the
        // product_service one.
        assertEquals(R.string.service, feed.getTypeStringId());
        assertEquals(R.drawable.ic_map_product_service, feed.getMapImageId());
        try {
            // Without the interaction counts the constructor throws JSONException, so every feed
            // item must carry them.
            new Feed(app, new JSONObject("{name:'No counts',type:'place',_id:{$oid:'5a02'}}"));
            fail();
        } catch (JSONException expected) {
        }
    }
}
