/*
 * Every test class extends this base and runs under Robolectric. Before each test the backend is
 * started and reset, so tests share no server state. Tests then give the app input through the
 * paths the device uses, such as a location fix or a stored session. They poll with waitFor until
 * work the app did on other threads has been posted back to the main looper.
 */
package cr.didi.didi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.Backend;
import cr.didi.didi.util.Prefs;

/**
 * Shared test set-up: the backend replacement, a device location, a logged-in user and a wait for
 * the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The centre of the backend's data, in San José. */
    protected static final double LAT = 9.9333;
    protected static final double LNG = -84.0833;

    protected Application app;

    @Before
    public void startBackend() {
        app = RuntimeEnvironment.getApplication();
        Backend.start();
        Backend.reset();
    }

    /** Reports a fix through the platform location service, as the device does. */
    protected void reportLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // The shadow location manager delivers the fix to the location listeners the app has
        // registered.
        shadowOf(manager).simulateLocation(location);
    }

    /** A location the app already knows from an earlier fix. */
    protected void knownLocation() {
        Location location = new Location("");
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        DiDiApplication.setLocation(app, location);
    }

    /** Logs in on the backend and stores the session as the app's login does. */
    protected void logIn(String email, String password) {
        String[] session = Backend.login(email, password);
        Prefs.setString(app, "login_cookie", session[0]);
        Prefs.setString(app, "login_user_id", session[1]);
    }

    /** Runs the main looper until the condition holds (background tasks post their results). */
    protected static void waitFor(BooleanSupplier condition) {
        // The wait gives up after 15 seconds and fails the test; between checks it sleeps 20 ms so
        // background threads get time to post.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs every task already posted to the main looper, which is where background
            // results arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
