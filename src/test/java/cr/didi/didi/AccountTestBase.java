/*
 * Gives the account screen tests small helpers over Robolectric. They open an activity, type into
 * and click views, read texts, and find the last dialog's message or the activity a click started.
 * They also reach the backend's state or send it a request with the stored session cookie.
 * Openings and clicks end with one pass of the main looper, so posted work has run before the test
 * reads the screen.
 */
package cr.didi.didi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import backend.Backend;
import cr.didi.didi.util.Prefs;

/** Helpers for the account screens: the drawer, dialogs, lists and direct server set-up. */
abstract class AccountTestBase extends AppTestBase {

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // A condition that is always true makes waitFor idle the main looper exactly once and then
        // return.
        waitFor(() -> true);
        return activity;
    }

    protected MainActivity openMain() {
        return open(MainActivity.class, new Intent(app, MainActivity.class));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        waitFor(() -> true);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activity the last click started, checked by class. */
    protected static Intent started(Activity from, Class<?> type) {
        // Taking the next started activity consumes it, so a second call looks at the activity
        // started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("not started: " + type.getSimpleName() + ", got " + intent);
        }
        return intent;
    }

    /** The message of the dialog shown last (info, progress and confirm dialogs share the id). */
    protected static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or a dialog without the message view, gives an empty string rather than an
        // exception, so waitForMessage can poll before anything is shown.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.textViewMessage);
        return message == null ? "" : message.getText().toString();
    }

    protected String string(int id) {
        return app.getString(id);
    }

    protected void waitForMessage(int id) {
        waitFor(() -> shownMessage().equals(string(id)));
    }

    /** Presses Accept on the confirm dialog shown last. */
    protected static void accept() {
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonAccept).performClick();
        waitFor(() -> true);
    }

    /** The fragment list of the screens hosted in "container". */
    protected static ListView list(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
    }

    protected static JSONObject serverUser(String email) {
        try {
            // Reads the backend's own data directly, bypassing the app; null means no user has
            // that email.
            JSONArray users = Backend.state().getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (users.getJSONObject(i).getString("email").equals(email)) {
                    return users.getJSONObject(i);
                }
            }
            return null;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** Set-up only: a request to the backend with the stored session, as another screen would send it. */
    protected void server(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Backend.PORT + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", Prefs.getString(app, "login_cookie", ""));
        // For other methods an empty body is opened and closed, so the request goes out as a
        // write.
        if (!method.equals("GET")) {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        // Reading the response makes the request complete, and HttpURLConnection throws
        // IOException here for an error status, so a failed set-up step fails the test.
        c.getInputStream().readAllBytes();
    }
}
