/*
 * Resets the feed filters to their launch defaults, then opens MainActivity and finishes itself so
 * that no screen of its own is left behind.
 */
package cr.didi.didi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cr.didi.didi.util.Prefs;

public class StartUpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetFilters();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void resetFilters() {
        // Four categories start switched on and favorites start off; because this runs before
        // MainActivity starts, that screen sees these values.
        Prefs.setBoolean(this, "filter_enterprises", true);
        Prefs.setBoolean(this, "filter_events", true);
        Prefs.setBoolean(this, "filter_promotions", true);
        Prefs.setBoolean(this, "filter_favorites", false);
        Prefs.setBoolean(this, "filter_products_services", true);
    }
}
