package cr.didi.didi;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.uber.sdk.rides.client.SessionConfiguration;

import cr.didi.didi.util.Prefs;

/**
 * The application: keeps the device's last known location and builds the ride session
 * configuration.
 */
public class DiDiApplication extends Application {

    private static final String UBER_CLIENT_ID = "didi-client-id";
    private static final String UBER_SERVER_TOKEN = "didi-server-token";

    /**
     * The last location stored by setLocation, or null before the first fix.
     */
    public static Location getLocation(Context context) {
        return Prefs.getLocation(context, "location", null);
    }

    public static void setLocation(Context context, Location location) {
        Prefs.setLocation(context, "location", location);
    }

    /**
     * The app registers with no push service, so it has no registration id and sends an empty one.
     */
    public static String getNotificationRegistrationId() {
        return "";
    }

    public static SessionConfiguration getUberConfig() {
        return new SessionConfiguration.Builder()
                .setClientId(UBER_CLIENT_ID)
                .setServerToken(UBER_SERVER_TOKEN)
                .build();
    }
}
