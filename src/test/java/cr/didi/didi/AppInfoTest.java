/*
 * Checks that tapping the drawer's info image opens the app info dialog fragment, and that its
 * window shows the app info text exactly once.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class AppInfoTest extends AppTestBase {
    @Test
    public void drawerInfoImageShowsTheAppInfo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.imageViewInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) main.getFragmentManager().findFragmentByTag("AppInfo")).getDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole dialog window by text, so the check holds whichever view in the
        // layout carries the string.
        dialog.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.app_info), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
