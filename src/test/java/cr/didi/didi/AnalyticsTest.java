/*
 * Drives taps on the main screen and the filter dialog. It checks that each tap raised the
 * matching event count in the shared Countly instance.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import cr.didi.didi.util.ly.count.android.api.Countly;

public class AnalyticsTest extends AppTestBase {
    @Test
    public void tapsAreCountedAsEvents() {
        String[] keys = {"TapAppInfo", "TapHistorialView", "CheckboxEventos", "CheckboxFiltrar"};
        // Counts are compared as differences from these readings, so counts the shared instance
        // already holds do not affect the result.
        int[] before = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            before[i] = Countly.sharedInstance().getEventCount(keys[i]);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imageViewInfo).performClick();
        main.findViewById(R.id.layoutHistory).performClick();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        // Idling the main looper runs the pending fragment transaction, so the dialog fragment can
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog filter = ((DialogFragment) main.getFragmentManager().findFragmentByTag("FilterDialogFragment")).getDialog();
        filter.findViewById(R.id.layoutEvents).performClick();
        filter.findViewById(R.id.layoutEvents).performClick();
        filter.findViewById(R.id.buttonFilter).performClick();
        // The events row was tapped twice, so CheckboxEventos rises by 2 while each other key
        // rises by 1.
        int[] added = {1, 1, 2, 1};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], before[i] + added[i], Countly.sharedInstance().getEventCount(keys[i]));
        }
    }
}
