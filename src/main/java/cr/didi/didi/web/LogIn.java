/*
 * Logs a user in on a background thread and reports the outcome to a listener on the main thread.
 * doInBackground builds a POST to /login with the device location in the query and the credentials
 * as a form body. On a successful JSON reply it stores the session cookie and user id through
 * Prefs. Every path ends in a LogInResult whose code is -1 on success or a string resource id
 * naming the error, and onPostExecute unpacks that result into the listener call.
 */
package cr.didi.didi.web;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import cr.didi.didi.DiDiApplication;
import cr.didi.didi.R;
import cr.didi.didi.util.Prefs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LogIn extends AsyncTask<Void, Void, LogIn.LogInResult> {
    private final String mName;
    private final String mEmail;
    private final String mPassword;
    private final String mGoogleId;
    private final String mFacebookId;
    private final LogInListener mListener;
    private final Context mContext;

    /**
     * errorCode is -1 when login succeeded, otherwise a string resource id; firstTimeLogin can
     * only be true on success, when the reply carried the flag.
     */
    public interface LogInListener {
        public void onLogIn(int errorCode, boolean firstTimeLogin);
    }

    public LogIn(Context context, String name, String email, String password,
                 String googleId, String facebookId, LogInListener listener) {
        mContext = context;
        mName = name;
        mEmail = email;
        mPassword = password;
        mGoogleId = googleId;
        mFacebookId = facebookId;
        mListener = listener;
    }

    @Override
    protected LogInResult doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        URI uri;
        try {
            Location location = DiDiApplication.getLocation(mContext);
            // With no known location a fresh Location is used so the query still has coordinates;
            // its latitude and longitude start at 0, giving location=0.0,0.0.
            if (location == null) {
                location = new Location("");
            }
            // The query joins latitude and longitude with a comma, e.g. 9.93 and -84.08 give
            // location=9.93,-84.08; a URISyntaxException ends the task with error_unknown.
            uri = new URI("http", "www.service.example:26544", "/login",
                    "location=" + location.getLatitude() + "," + location.getLongitude(), null);
            Prefs.log("LogIn", uri.toASCIIString());
        } catch (URISyntaxException ex) {
            return new LogInResult(R.string.error_unknown, false);
        }

        HttpPost httpPost = new HttpPost(uri.toASCIIString());

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The email goes out under the key login, and reg_id is sent on every attempt whatever
        // credential is used.
        nameValuePairs.add(new BasicNameValuePair("login", mEmail));
        nameValuePairs.add(new BasicNameValuePair("reg_id",
                DiDiApplication.getNotificationRegistrationId()));
        if (mName != null) {
            nameValuePairs.add(new BasicNameValuePair("name", mName));
        }

        // Exactly one credential is sent, by priority: a password beats a Facebook id, which beats
        // a Google id; if all three are null the form carries no credential.
        if (mPassword != null) {
            nameValuePairs.add(new BasicNameValuePair("password", mPassword));
        } else if (mFacebookId != null) {
            nameValuePairs.add(new BasicNameValuePair("facebook_id", mFacebookId));
        } else if (mGoogleId != null) {
            nameValuePairs.add(new BasicNameValuePair("google_id", mGoogleId));
        }

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            return new LogInResult(R.string.error_unknown, false);
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            // The status is checked before the body is read; only a 200 reply is parsed, and any
            // other status is reported as error_server_internal after the client is shut down.
            if (statusCode == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                // The body is already held in result, so the connection can be shut down before
                // the JSON is parsed.
                httpClient.getConnectionManager().shutdown();
                Prefs.log("LogIn", "Response: " + result);

                JSONObject jsonObject = new JSONObject(result);
                // getBoolean throws JSONException if success is missing or not a boolean, which
                // lands in the parse-error branch below.
                boolean success = jsonObject.getBoolean("success");
                if (success) {
                    // The raw Set-Cookie value is stored as-is under login_cookie, in the same
                    // form that the other tasks in this package send in their Cookie header.
                    String loginCookie =
                            httpResponse.getFirstHeader("Set-Cookie").getValue();
                    JSONObject response = jsonObject.getJSONObject("response");
                    // The user id sits nested as response._id.$oid, so {"_id":{"$oid":"x"}} yields
                    // "x".
                    String userId =
                            response.getJSONObject("_id").getString("$oid");

                    Prefs.setString(mContext, "login_cookie", loginCookie);
                    Prefs.setString(mContext, "login_user_id", userId);

                    // first_login is optional in the reply; when absent the login counts as a
                    // repeat one.
                    boolean firstLogin = response.has("first_login") ? response.getBoolean("first_login") : false;
                    return new LogInResult(-1, firstLogin);
                } else {
                    return new LogInResult(R.string.error_wrong_credentials, false);
                }
            } else {
                httpClient.getConnectionManager().shutdown();
                return new LogInResult(R.string.error_server_internal, false);
            }
        } catch (ParseException e) {
            return new LogInResult(R.string.error_server_response_parse, false);
        } catch (IOException e) {
            // Aborting releases the connection that a failed execute or body read may still hold.
            httpPost.abort();
            return new LogInResult(R.string.error_server_contact, false);
        } catch (JSONException e) {
            return new LogInResult(R.string.error_server_response_parse, false);
        }
    }

    @Override
    protected void onPostExecute(LogInResult result) {
        mListener.onLogIn(result.mResult, result.mFirstTime);
    }

    /**
     * Carries the background result to onPostExecute; the outer class reads these private fields
     * directly, which Java allows for inner classes.
     */
    public class LogInResult {
        private int mResult;
        private boolean mFirstTime;

        public LogInResult(int result, boolean firstTime) {
            mResult = result;
            mFirstTime = firstTime;
        }
    }
}
