/*
 * Checks the filter dialog in both screens that open it, and the query suffix
 * FilterDialogFragment.buildQueryFilter builds from the saved filter flags. The dialog saves its
 * toggles into preferences and reloads the list when the filter button is pressed. The suffix
 * names each category flag that is on, so the tests read both the reloaded list and the suffix.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import cr.didi.didi.dialog.FilterDialogFragment;
import cr.didi.didi.model.Feed;
import cr.didi.didi.util.Prefs;

public class FilterTest extends AppTestBase {
    private static Dialog openFilter(Activity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        // Idling runs the fragment transaction, so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) main.getFragmentManager().findFragmentByTag("FilterDialogFragment")).getDialog();
    }

    @Test
    public void filterSavesTheCategoriesAndReloadsTheFeed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = openFilter(main);
        // While logged out, the favorites row is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutFavorites).getVisibility());
        dialog.cancel();

        logIn("ana@example.com", "secret1");
        reportLocation(LAT, LNG);
        ListView list = main.findViewById(R.id.listViewFeed);
        // The 21 rows are 20 cards plus the loading row.
        waitFor(() -> list.getAdapter().getCount() == 21);
        dialog = openFilter(main);
        for (int row : new int[]{R.id.layoutEnterprises, R.id.layoutEvents, R.id.layoutProductsAndServices,
                R.id.layoutPromotions, R.id.layoutFavorites}) {
            assertEquals(View.VISIBLE, dialog.findViewById(row).getVisibility());
        }
        // Ana's favorites are Cafe Aroma (a place) and a promotion: favorites on, promotions off.
        dialog.findViewById(R.id.layoutFavorites).performClick();
        dialog.findViewById(R.id.layoutPromotions).performClick();
        dialog.findViewById(R.id.buttonFilter).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) instanceof Feed);
        assertEquals("Cafe Aroma", ((Feed) list.getAdapter().getItem(0)).getName());
        // After filtering, the saved flags have favorites on and promotions off, and the built
        // suffix now shows that.
        assertEquals("&filters={'place':True,'event':True,'favorite':True,'product_service':True}",
                FilterDialogFragment.buildQueryFilter(app, null));
    }

    @Test
    public void searchScreenFilterRunsTheSearchAgain() {
        knownLocation();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                SearchTest.search("pizza").setClass(app, SearchActivity.class)).setup().get();
        SearchTest.results(search, 4);
        Dialog dialog = openFilter(search);
        dialog.findViewById(R.id.layoutEvents).performClick();
        dialog.findViewById(R.id.layoutPromotions).performClick();
        dialog.findViewById(R.id.buttonFilter).performClick();
        // With events and promotions toggled off, the search runs again and only the two names
        // listed remain.
        assertEquals("[Pizzeria Napoles, Pizza margherita]", SearchTest.results(search, 2).toString());
    }

    @Test
    public void queryFilterNamesTheFlagsThatAreOn() {
        // Defaults: every category is on except favorites, and passing null adds no place id.
        assertEquals("&filters={'place':True,'event':True,'product_service':True,'promotion':True}",
                FilterDialogFragment.buildQueryFilter(app, null));
        Prefs.setBoolean(app, "filter_events", false);
        Prefs.setBoolean(app, "filter_favorites", true);
        // filter_enterprises maps to 'place', filter_products_services to 'product_service' and
        // filter_promotions to 'promotion'; a place id comes first, unquoted.
        assertEquals("&filters={'place_id':oid7,'place':True,'favorite':True,'product_service':True,'promotion':True}",
                FilterDialogFragment.buildQueryFilter(app, "oid7"));
        for (String flag : new String[]{"enterprises", "favorites", "products_services", "promotions"}) {
            Prefs.setBoolean(app, "filter_" + flag, false);
        }
        // With events already off, turning off the other four leaves no flag on, so the suffix is
        // empty rather than an empty filters object.
        assertEquals("", FilterDialogFragment.buildQueryFilter(app, null));
    }
}
