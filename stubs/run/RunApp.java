// The start command's host runner: Robolectric plays the device (location, launcher, screen), the backend
// replacement the server. mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlat=.. -Dlng=..]
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import backend.Backend;
import cr.didi.didi.R;
import cr.didi.didi.StartUpActivity;
import cr.didi.didi.model.Feed;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class RunApp {
    /**
     * Assigned before the first frames call, since frames draws mScreen into mPicture and needs
     * both.
     */
    private View mScreen;
    private Bitmap mPicture;

    @Test
    public void run() throws Exception {
        Backend.start();
        Context app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Latitude and longitude come from the -Dlat and -Dlng system properties, defaulting to
        // 9.9333 and -84.0833; a non-numeric value throws NumberFormatException.
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "9.9333")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lng", "-84.0833")));
        fix.setTime(System.currentTimeMillis());
        // The fix goes to Robolectric's shadow LocationManager, so the app's location lookups see
        // this position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartUpActivity.class);
        // StartUpActivity is set up only to learn which activity it launches next; that activity
        // is then built from the same intent. If nothing was started, next is null and the run
        // fails here.
        Intent next = shadowOf(Robolectric.buildActivity(StartUpActivity.class, launch).setup().get()).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        mScreen = main.getWindow().getDecorView();
        mPicture = Bitmap.createBitmap(mScreen.getWidth(), mScreen.getHeight(), Bitmap.Config.ARGB_8888);
        ListView list = main.findViewById(R.id.listViewFeed);
        // Polls up to 900 frames, about 14.4 s at 16 ms each, until the first list item is a Feed;
        // past that cap the run goes on regardless.
        for (int i = 0; i < 900 && !(list.getAdapter().getItem(0) instanceof Feed); i++) frames(1);

        // The user closes what a first start shows over the feed: Back on the tutorial, a tap beside the drawer.
        ShadowDialog.getLatestDialog().onBackPressed();
        // One frame lets the dialog's dismissal run before the tap is sent.
        frames(1);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down then up at 5 px from the right edge, half the screen height, makes a single
            // tap.
            main.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, mScreen.getWidth() - 5, mScreen.getHeight() / 2, 0));
        }
        // 60 frames give about 0.96 s for the screen to settle before its texts and picture are
        // taken.
        frames(60);
        print(mScreen);
        // The path is relative to the working directory, so target must already exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            mPicture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The device draws a frame every 16 ms while the app's background work goes on. */
    private void frames(int count) throws InterruptedException {
        // Each frame sleeps 16 ms of real time so other threads progress, advances the main
        // looper's clock by 16 ms to run due messages, then redraws the window into mPicture.
        for (int i = 0; i < count; i++) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            mScreen.draw(new Canvas(mPicture));
        }
    }

    /** The texts of the views that show on the screen, list rows included. */
    private static void print(View view) {
        // A hidden view or one wholly off screen is skipped with its whole subtree, so off-screen
        // list rows are not printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        // Recursion follows child order depth first, so texts print in view hierarchy order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
