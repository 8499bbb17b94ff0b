/*
 * Checks model and preference rules without driving any screen: history age texts, birthday
 * conversion between the form and the server, and the Prefs list and location codecs. Each test
 * builds its input directly and compares the output values.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cr.didi.didi.model.History;
import cr.didi.didi.model.HistoryResult;
import cr.didi.didi.model.User;
import cr.didi.didi.util.Prefs;

public class AccountRulesTest extends AppTestBase {

    @Test
    public void historyAgeTextsTakeTheLargestWholeUnitAtEachBoundary() throws Exception {
        long now = 1700000000000L;
        // Each pair straddles a unit boundary in milliseconds: 59999 stays under a minute; 60000
        // and 119999 both give 1 minute because the count is rounded down; 3599999 is still 59
        // minutes; 86399999 is 23 hours. The age -5000 is a time stamp after the server time and
        // still reads as seconds.
        long[] ages = {-5000, 59999, 60000, 119999, 120000, 3599999, 3600000, 7199999, 7200000, 86399999,
                86400000, 172799999, 172800000};
        JSONArray actions = new JSONArray();
        for (long age : ages) {
            actions.put(new JSONObject().put("action", "login")
                    .put("time_stamp", new JSONObject().put("$date", now - age)));
        }
        // Ages are measured against server_time in the response rather than the device clock, so
        // the expected texts hold whenever the test runs.
        HistoryResult result = new HistoryResult(new JSONObject().put("server_time", (double) now)
                .put("actions", actions).put("total", ages.length));
        List<String> texts = new ArrayList<>();
        for (History history : result.getItems()) {
            texts.add(history.getTime(app));
        }
        assertEquals(Arrays.asList("A few seconds ago", "A few seconds ago", "1 minute ago", "1 minute ago",
                "2 minutes ago", "59 minutes ago", "1 hour ago", "1 hour ago", "2 hours ago", "23 hours ago",
                "1 day ago", "1 day ago", "2 days ago"), texts);
    }

    @Test
    public void birthdaysTurnBetweenTheFormAndTheServerForm() throws Exception {
        // A form value with unpadded day/month/year parts becomes year/month/day padded to two
        // digits, and an empty form value stays empty.
        assertEquals("1990/05/07", User.getServerBirthday("7/5/1990"));
        assertEquals("2001/11/17", User.getServerBirthday("17/11/2001"));
        assertEquals("", User.getServerBirthday(""));

        JSONObject json = new JSONObject().put("email", "a@example.com").put("level", 1).put("xp_next_level", 100);
        // A user without a birthday field shows an empty text, and the display form converts back
        // to the same server form.
        assertEquals("", new User(json).getDisplayBirthDay());
        User user = new User(json.put("birthday", "1990/05/07"));
        assertEquals("07/05/1990", user.getDisplayBirthDay());
        assertEquals("1990/05/07", User.getServerBirthday(user.getDisplayBirthDay()));
    }

    @Test
    public void prefsListsKeepEntriesAndOrderAndStayMutable() {
        // The entries hold commas, quotes, brackets and an empty string, which a comma-joined
        // encoding could not return unchanged.
        List<String> directions = Arrays.asList("Calle 5, San José", "portón \"verde\"", "", "[a], 'b'");
        List<String> back = Prefs.listFromString(Prefs.stringFromList(directions));
        assertEquals(directions, back);
        // Insert and remove would throw on a fixed-size list, so these calls prove the result is a
        // real ArrayList.
        back.add(0, "new");
        back.remove(back.size() - 1);
        assertEquals(4, back.size());

        for (String empty : new String[]{null, "", "  "}) {
            List<String> none = Prefs.listFromString(empty);
            none.add("first");
            assertEquals(1, none.size());
        }
    }

    @Test
    public void prefsLocationGivesTheDefaultUntilOneIsStored() {
        Location fallback = new Location("");
        // Nothing is stored yet, so the very same default object comes back.
        assertSame(fallback, Prefs.getLocation(app, "taxi_request_location", fallback));

        Location stored = new Location("");
        stored.setLatitude(1.0E-4);
        stored.setLongitude(-84.0833);
        Prefs.setLocation(app, "taxi_request_location", stored);
        Location back = Prefs.getLocation(app, "taxi_request_location", fallback);
        assertEquals(1.0E-4, back.getLatitude(), 0);
        assertEquals(-84.0833, back.getLongitude(), 0);
    }
}
