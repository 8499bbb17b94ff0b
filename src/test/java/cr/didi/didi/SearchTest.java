/*
 * Tests searching from the action bar's SearchView. A query typed in the main screen starts the
 * search screen, and a second query in that screen replaces its results through `onNewIntent`. The
 * newer query survives a rotation, and a query with "&", "=" and "+" reaches the server unchanged.
 * `submit` returns the started intent so it can be handed to a controller, and `results` waits
 * until the list holds exactly the expected loaded items.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cr.didi.didi.model.Feed;

public class SearchTest extends AccountTestBase {
    static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /** Opens the action bar's search box, types the query and presses the search key; returns what that starts. */
    static Intent submit(Activity activity, String query) {
        // The search menu item exists only after the options menu is inflated, so it is awaited.
        waitFor(() -> activity.findViewById(R.id.action_search) != null);
        activity.findViewById(R.id.action_search).performClick();
        TextView box = activity.getWindow().getDecorView().findViewById(
                activity.getResources().getIdentifier("android:id/search_src_text", null, null));
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The names listed once the search has loaded (no extra row left). */
    static List<String> results(SearchActivity activity, int count) {
        // The results list is the container's first child.
        ListAdapter adapter = ((ListView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0)).getAdapter();
        // The last item must be a `Feed`; while more is loading the final entry is a different
        // row, so the count alone isn't enough.
        waitFor(() -> adapter.getCount() == count && adapter.getItem(count - 1) instanceof Feed);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((Feed) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void mainSearchBoxListsResultsAndANewQueryReplacesThem() throws Exception {
        knownLocation();
        logIn("ana@example.com", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent jazz = submit(main, "jazz");
        assertEquals(SearchActivity.class.getName(), jazz.getComponent().getClassName());
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, jazz).setup();
        SearchActivity activity = controller.get();
        assertEquals("Results for jazz", activity.getTitle().toString());
        assertEquals("[Jazz night]", results(activity, 1).toString());

        // `newIntent` delivers the second search to the same activity, so the title and list must
        // update in place.
        controller.newIntent(submit(activity, "pizza"));
        assertEquals("Results for pizza", activity.getTitle().toString());
        assertEquals("[Pizzeria Napoles, Karaoke night, Pizza margherita, Family pizza -20%]",
                results(activity, 4).toString());

        // a rotation keeps the newer search; a device relaunches with the activity's last intent
        ReflectionHelpers.setField(controller, "intent", controller.get().getIntent());
        controller.recreate();
        assertEquals("Results for pizza", controller.get().getTitle().toString());
        assertEquals(4, results(controller.get(), 4).size());

        // "&", "=" and "+" are part of the query
        controller.newIntent(submit(controller.get(), "rice & beans = 1+1"));
        // The user's server record must hold the query verbatim as item_name, proving the reserved
        // characters were encoded, not split apart.
        waitFor(() -> serverUser("ana@example.com").toString().contains("\"item_name\":\"rice & beans = 1+1\""));
    }
}
