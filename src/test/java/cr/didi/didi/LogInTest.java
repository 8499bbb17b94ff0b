/*
 * Covers the three ways into an account on the main screen: email and password with its checks in
 * order, Google sign-in, and a Facebook session. Sign-in results reach the app through the
 * activity result the shadow activity delivers. Each path ends with the drawer showing the user,
 * and the backend's user record then holds the account ids the app sent.
 */
package cr.didi.didi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.facebook.Session;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import cr.didi.didi.model.Feed;

public class LogInTest extends AccountTestBase {

    private static boolean loggedInAs(MainActivity main, String name) {
        // A user counts as shown only when the logged-in layout is visible and the name text
        // matches.
        return main.findViewById(R.id.layoutLoggedIn).getVisibility() == View.VISIBLE
                && text(main, R.id.textViewName).equals(name);
    }

    private static boolean upVotedShown(ListAdapter feed, String placeId) {
        // Rows that are not Feed, such as the loading row, are skipped, and a place not in the
        // list gives false.
        for (int i = 0; i < feed.getCount(); i++) {
            if (feed.getItem(i) instanceof Feed && ((Feed) feed.getItem(i)).getPlaceId().equals(placeId)) {
                return ((Feed) feed.getItem(i)).isUpVoted();
            }
        }
        return false;
    }

    @Test
    public void emailLogInShowsEachErrorThenTheUserAndReloadsTheFeed() {
        MainActivity main = openMain();
        reportLocation(LAT, LNG);
        ListAdapter feed = ((ListView) main.findViewById(R.id.listViewFeed)).getAdapter();
        // More than 20 rows means the first page has loaded, so the later wait can see the feed
        // reloaded after login.
        waitFor(() -> feed.getCount() > 20);

        click(main, R.id.buttonLogIn);
        // These checks need no server call, so each message is there after the single looper pass
        // of the click.
        assertEquals(string(R.string.error_email_empty), shownMessage());
        type(main, R.id.editTextEmail, "ana@example");
        click(main, R.id.buttonLogIn);
        assertEquals(string(R.string.error_email_format), shownMessage());
        type(main, R.id.editTextEmail, "ana@example.com");
        click(main, R.id.buttonLogIn);
        assertEquals(string(R.string.error_password_empty), shownMessage());
        type(main, R.id.editTextPassword, "secret2");
        click(main, R.id.buttonLogIn);
        // A wrong password is rejected by the backend, so the message arrives later and must be
        // polled.
        waitForMessage(R.string.error_wrong_credentials);

        type(main, R.id.editTextPassword, "secret1");
        click(main, R.id.buttonLogIn);
        waitFor(() -> loggedInAs(main, "Ana Mora"));
        // 120 seeded xp + 10 for this login: level 2, 70 to the next
        assertEquals("Level 2", text(main, R.id.textViewLevel));
        assertEquals("Experience 130/200", text(main, R.id.textViewExperience));
        ProgressBar bar = main.findViewById(R.id.progressBarLevel);
        assertEquals(130, bar.getProgress());
        assertEquals(200, bar.getMax());
        // the reloaded feed carries her upvote of the nearest place
        waitFor(() -> upVotedShown(feed, "5a0000000000000000000101"));
    }

    @Test
    public void googleSignInLogsInAndOffersThePersonalizeRow() throws Exception {
        knownLocation();
        MainActivity main = openMain();
        click(main, R.id.imageViewGPlus);
        // The Google icon starts the sign-in activity for a result, and the test reads that
        // pending request instead of running it.
        IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(9001, signIn.requestCode);

        Intent account = new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-4711")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "maria@example.com")
                .putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Maria Solis");
        // Delivering RESULT_OK with these extras completes the sign-in as the platform's result
        // would.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, account);
        waitFor(() -> loggedInAs(main, "Maria Solis"));
        // The backend record holds the Google id and display name the app sent.
        JSONObject user = serverUser("maria@example.com");
        assertEquals("g-4711", user.getString("google_id"));
        assertEquals("Maria Solis", user.getString("name"));

        // a first login shows the success dialog; personalize opens the profile
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutPersonalize).performClick();
        started(main, ProfileActivity.class);
    }

    @Test
    public void facebookSessionLogsInAndOffersTheTaxiRow() throws Exception {
        knownLocation();
        MainActivity main = openMain();
        click(main, R.id.imageViewFacebook);
        IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        // The Facebook icon starts the login activity for a result, with the session login action.
        assertEquals(Session.ACTION_LOGIN, login.intent.getAction());

        Intent account = new Intent().putExtra(Session.EXTRA_ID, "fb-99")
                .putExtra(Session.EXTRA_NAME, "Carlos Soto")
                .putExtra(Session.EXTRA_EMAIL, "carlos@example.com");
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, account);
        waitFor(() -> loggedInAs(main, "Carlos Soto"));
        assertEquals("fb-99", serverUser("carlos@example.com").getString("facebook_id"));

        // The dialog after this login offers the taxi row, which opens the taxi screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.layoutTaxi).performClick();
        started(main, TaxiActivity.class);
    }
}
