/*
 * Checks four lists reached from the logged-in main screen: history, achievements, ranking and
 * notifications. Each is checked against records made through server(). The lists load ten entries
 * a page; while more remain the adapter holds one extra row, and drawing that last row loads the
 * next page, which scrollToEnd relies on. Each test seeds actions, opens the screen from its
 * main-screen entry and waits for the asynchronously filled adapter.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class UserListsTest extends AccountTestBase {

    /**
     * Suffixes that the tests append to a shared prefix to form twelve item ids.
     */
    private static final String[] ITEMS = {"101", "102", "103", "104", "105", "201", "202", "203", "204", "205",
            "206", "207"};

    private MainActivity loggedInMain() {
        // Location and login come before the main screen is built, so it opens as a logged-in
        // user.
        knownLocation();
        logIn("ana@example.com", "secret1");
        return openMain();
    }

    /** Draws the row past the held entries, as the list does when scrolled to its end. */
    private static void scrollToEnd(ListAdapter adapter, ListView list, int rows) {
        // Drawing the last position, the extra row, starts the next page; the count is then
        // awaited, e.g. from 11 to 13 in the history test.
        adapter.getView(adapter.getCount() - 1, null, list);
        waitFor(() -> adapter.getCount() == rows);
    }

    private static String rowText(ListAdapter adapter, ListView list, int position, int id) {
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsOwnActionsNewestFirstPagedAndOpensAViewedPlace() throws Exception {
        MainActivity main = loggedInMain();
        for (String item : ITEMS) {
            // Each GET of an item records a view by the logged-in user.
            server("GET", "/item?id=oid5a0000000000000000000" + item);
        }
        click(main, R.id.layoutHistory);
        HistoryActivity history = open(HistoryActivity.class, started(main, HistoryActivity.class));
        ListView list = list(history);
        ListAdapter adapter = list.getAdapter();
        // 13 actions (the login and 12 views), 10 a page: one loading row after the first page
        waitFor(() -> adapter.getCount() == 11);
        // Newest first: row 0 is the view of the last id, ending in 207, which is also the place
        // it opens below.
        assertEquals("Karaoke night", rowText(adapter, list, 0, R.id.textViewHistoryTitle));
        assertEquals("A few seconds ago", rowText(adapter, list, 0, R.id.textViewHistoryTime));
        scrollToEnd(adapter, list, 13);
        // The oldest action, the login, ends the list at position 12.
        assertEquals("You logged in", rowText(adapter, list, 12, R.id.textViewHistoryTitle));

        adapter.getView(0, null, list).performClick();
        // The place is opened by the plain id, without the prefix used in the request paths.
        assertEquals("5a0000000000000000000207",
                started(history, PlaceDetailsActivity.class).getStringExtra("extra_place_id"));
    }

    @Test
    public void achievementsListEachActionWithItsTotal() throws Exception {
        MainActivity main = loggedInMain();
        server("GET", "/item?id=oid5a0000000000000000000101");
        server("GET", "/item?id=oid5a0000000000000000000102");
        click(main, R.id.layoutAchievements);
        AchievementActivity achievements = open(AchievementActivity.class, started(main, AchievementActivity.class));
        ListAdapter adapter = list(achievements).getAdapter();
        waitFor(() -> adapter.getCount() == 2);
        // One row per action kind with its total: one login and the two views.
        assertEquals("login: 1", adapter.getItem(0));
        assertEquals("view: 2", adapter.getItem(1));
    }

    @Test
    public void rankingListsUsersByExperiencePagedWithOwnRankInTheFooter() throws Exception {
        MainActivity main = loggedInMain();
        for (int i = 1; i <= 9; i++) {
            // Nine users are added, giving the 12 that the second page ends with.
            server("POST", "/user?name=u" + i + "&email=u" + i + "@example.com&password=p");
        }
        click(main, R.id.layoutRanking);
        RankingActivity ranking = open(RankingActivity.class, started(main, RankingActivity.class));
        ListView list = ranking.findViewById(R.id.listViewRanking);
        ListAdapter adapter = list.getAdapter();
        waitFor(() -> adapter.getCount() == 11);
        assertEquals("Luis Rojas", rowText(adapter, list, 0, R.id.textViewName));
        assertEquals("Points: 340", rowText(adapter, list, 0, R.id.textViewPoints));
        assertEquals("1", rowText(adapter, list, 0, R.id.textViewRank));
        // The footer shows the logged-in user's own rank apart from the paged rows.
        View footer = ranking.findViewById(R.id.layoutRankingFooter);
        assertEquals("2", ((TextView) footer.findViewById(R.id.textViewRank)).getText().toString());
        assertEquals("Ana Mora", ((TextView) footer.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Points: 130", ((TextView) footer.findViewById(R.id.textViewPoints)).getText().toString());

        // 12 users: the second page ends the list
        scrollToEnd(adapter, list, 12);
        List<String> ranks = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            ranks.add(rowText(adapter, list, i, R.id.textViewRank));
        }
        // Ranks run on across the page break, so the second page continues from 11.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", ranks.toString());
    }

    @Test
    public void notificationSwitchesSetTheUserSettingAndEachFollowedItem() throws Exception {
        MainActivity main = loggedInMain();
        for (String item : ITEMS) {
            // 102 is left out because it is already one of the two seeded followed items; it
            // appears as the Cafe Aroma row muted below.
            if (!item.equals("102")) {
                server("POST", "/epic?item_id=oid5a0000000000000000000" + item);
            }
        }
        click(main, R.id.layoutNotifications);
        NotificationActivity notifications = open(NotificationActivity.class,
                started(main, NotificationActivity.class));
        ListView list = list(notifications);
        // The list has a header holding the master switch, so rows are read from the wrapped
        // adapter, whose position 0 is the first followed item.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Switch master = list.findViewById(R.id.switchNotification);
        waitFor(master::isChecked);
        master.performClick();
        // Turning the master switch off stores notifications as "disabled" on the user.
        waitFor(() -> serverUser("ana@example.com").optString("notifications").equals("disabled"));

        // 13 followed items (2 seeded, 11 marked above), 10 a page
        waitFor(() -> adapter.getCount() == 11);
        Switch cafe = adapter.getView(0, null, list).findViewById(R.id.switchNotification);
        assertEquals("Cafe Aroma", cafe.getText().toString());
        assertTrue(cafe.isChecked());
        cafe.performClick();
        // Unchecking a row adds that item's id to the user's muted list.
        waitFor(() -> serverUser("ana@example.com").has("muted"));
        JSONArray muted = serverUser("ana@example.com").getJSONArray("muted");
        assertEquals("[\"5a0000000000000000000102\"]", muted.toString());
        // the row drawn again keeps the choice
        assertFalse(((Switch) adapter.getView(0, null, list).findViewById(R.id.switchNotification)).isChecked());
        scrollToEnd(adapter, list, 13);
    }
}
