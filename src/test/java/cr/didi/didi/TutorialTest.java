/*
 * Walks the tutorial dialog on the main screen, where each tap hides the current screen. A visitor
 * reaches a fourth screen that ends in register or omit. A logged-in user's tutorial closes after
 * the third screen. Host records which main-screen callback the tutorial called, so each test can
 * check that exactly one ran, or none.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TutorialTest extends AppTestBase {
    /** The main screen, counting the tutorial's calls to it. */
    public static class Host extends MainActivity {
        /**
         * Each call appends its name and a space, so a single register gives "register ".
         */
        String mCalls = "";

        @Override
        public void onRegister() {
            mCalls += "register ";
            super.onRegister();
        }

        @Override
        public void onOmit() {
            mCalls += "omit ";
            super.onOmit();
        }
    }

    private Host mHost;

    /** The tutorial showing now: each tap slides the next screen in and the current one out. */
    private Dialog tutorialThrough(int... buttons) {
        // Drains the main looper so the dialog fragment is attached before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) mHost.getFragmentManager().findFragmentByTag("tutorialDialog")).getDialog();
        assertTrue(dialog.isShowing());
        int[] screens = {R.id.layoutTutorialScreen1, R.id.layoutTutorialScreen2, R.id.layoutTutorialScreen3};
        // buttons[i] sits on screen i+1, which must be visible before the tap and gone after it;
        // at most three taps, one per listed screen.
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(View.VISIBLE, dialog.findViewById(screens[i]).getVisibility());
            dialog.findViewById(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, dialog.findViewById(screens[i]).getVisibility());
        }
        return dialog;
    }

    @Test
    public void fourScreensEndInRegisterOrOmit() {
        mHost = Robolectric.buildActivity(Host.class).setup().get();
        Dialog dialog = tutorialThrough(R.id.buttonStart, R.id.buttonNext1, R.id.buttonNext2);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutTutorialScreen4).getVisibility());
        dialog.findViewById(R.id.buttonRegister).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("register ", mHost.mCalls);

        mHost.mCalls = "";
        // Tapping the user image shows the tutorial again from its first screen.
        mHost.findViewById(R.id.imageViewUser).performClick();
        dialog = tutorialThrough(R.id.buttonStart, R.id.buttonNext1, R.id.buttonNext2);
        dialog.findViewById(R.id.buttonOmit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("omit ", mHost.mCalls);
    }

    @Test
    public void loggedInUserSkipsTheRegisterScreen() {
        logIn("ana@example.com", "secret1");
        mHost = Robolectric.buildActivity(Host.class).setup().get();
        Dialog dialog = tutorialThrough(R.id.buttonStart, R.id.buttonNext1);
        // For a logged-in user, the third screen's next button closes the dialog and screen four
        // never shows.
        dialog.findViewById(R.id.buttonNext2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutTutorialScreen4).getVisibility());
        // Neither callback has run.
        assertEquals("", mHost.mCalls);
    }
}
