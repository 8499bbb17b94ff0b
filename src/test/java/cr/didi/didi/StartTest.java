/*
 * Checks the launch path. The start-up screen hands off to the main screen and finishes, and it
 * flips the two feed filter preferences along the way. The main screen then builds its drawer and
 * map fragments, and fills the nearby feed once a location is reported.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cr.didi.didi.util.GoogleMapFragment;
import cr.didi.didi.util.Prefs;

public class StartTest extends AppTestBase {
    @Test
    public void launcherOpensMainScreenWithNearbyFeed() {
        // The filters start opposite to the values asserted after start-up, so those assertions
        // pass only if start-up rewrote both.
        Prefs.setBoolean(app, "filter_events", false);
        Prefs.setBoolean(app, "filter_favorites", true);
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        Intent next = shadowOf(startUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startUp.isFinishing());
        assertTrue(Prefs.getBoolean(app, "filter_events", false));
        assertFalse(Prefs.getBoolean(app, "filter_favorites", true));

        // The main screen is built from the very intent start-up fired, so it receives whatever
        // that intent carries.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationDrawerFragment);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.map) instanceof GoogleMapFragment);
        reportLocation(LAT, LNG);
        ListView list = main.findViewById(R.id.listViewFeed);
        // The feed fills asynchronously after the location report, so its row count is polled
        // rather than read once.
        waitFor(() -> list.getAdapter().getCount() > 20);
    }
}
