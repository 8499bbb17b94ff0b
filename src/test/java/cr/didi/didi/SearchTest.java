package cr.didi.didi;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import cr.didi.didi.model.Feed;

public class SearchTest extends AppTestBase {
    static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /** The names listed once the search has loaded (no extra row left). */
    static List<String> results(SearchActivity activity, int count) {
        ListAdapter adapter = ((ListView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0)).getAdapter();
        waitFor(() -> adapter.getCount() == count && adapter.getItem(count - 1) instanceof Feed);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((Feed) adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void searchListsResultsAndANewQueryReplacesThem() {
        knownLocation();
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
                search("pizza").setClass(app, SearchActivity.class)).setup();
        SearchActivity activity = controller.get();
        assertEquals("Results for pizza", activity.getTitle().toString());
        assertEquals("[Pizzeria Napoles, Karaoke night, Pizza margherita, Family pizza -20%]",
                results(activity, 4).toString());

        controller.newIntent(search("coffee"));
        assertEquals("Results for coffee", activity.getTitle().toString());
        assertEquals("[Cafe Aroma, Coffee tasting, Tarrazu coffee]", results(activity, 3).toString());
    }
}
