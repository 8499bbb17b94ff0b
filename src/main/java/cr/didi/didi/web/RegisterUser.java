/*
 * Creates a new account on a background thread and reports an error code to a listener on the main
 * thread. The constructor derives a display name from the email. doInBackground POSTs name, email
 * and password to /user with the caller's location in the query, then maps the HTTP status and
 * JSON success flag to -1 for success or a string resource id. onPostExecute forwards that code;
 * nothing is stored locally.
 */
package cr.didi.didi.web;

import android.location.Location;
import android.os.AsyncTask;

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

public class RegisterUser extends AsyncTask<Void, Void, Integer> {
    private final String mName;
    private final String mEmail;
    private final String mPassword;
    private final Location mLocation;
    private final RegisterUserListener mListener;

    public interface RegisterUserListener {
        /**
         * errorCode is -1 when the account was created, otherwise a string resource id.
         */
        public void onRegisterUser(int errorCode);
    }

    public RegisterUser(String email, String password, Location location,
                        RegisterUserListener listener) {
        mEmail = email;
        mName = email.substring(0, email.indexOf("@"));
        mPassword = password;
        mLocation = location;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        URI uri = null;
        try {
            // mLocation must be non-null here; latitude 9.93 and longitude -84.08 give the query
            // location=9.93,-84.08.
            uri = new URI("http", "www.service.example:26544", "/user",
                    "location=" + mLocation.getLatitude() + "," + mLocation.getLongitude(), null);
            Prefs.log("RegisterUser", uri.toASCIIString());
        } catch (URISyntaxException ex) {
            return R.string.error_unknown;
        }

        HttpPost httpPost = new HttpPost(uri.toASCIIString());
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("name", mName));
        nameValuePairs.add(new BasicNameValuePair("email", mEmail));
        // Name, email and password are always sent together as a UTF-8 form body.
        nameValuePairs.add(new BasicNameValuePair("password", mPassword));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            return R.string.error_unknown;
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            // The status is checked before the body is read, and the client is shut down on both
            // branches.
            if (statusCode == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity());
                httpClient.getConnectionManager().shutdown();
                JSONObject jsonObject = new JSONObject(result);
                boolean status = jsonObject.getBoolean("success");
                // A 200 reply with success false is reported as error_user_exists.
                if (!status) {
                    return R.string.error_user_exists;
                }
            } else {
                httpClient.getConnectionManager().shutdown();
                return R.string.error_server_internal;
            }
        } catch (ParseException e) {
            return R.string.error_server_response_parse;
        } catch (IOException e) {
            // Aborting releases the connection after a failed execute or body read, and
            // error_server_contact is returned.
            httpPost.abort();
            return R.string.error_server_contact;
        } catch (JSONException e) {
            return R.string.error_server_response_parse;
        }

        // Reached only after a 200 reply whose success flag was true.
        return -1;
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        mListener.onRegisterUser(errorCode);
    }
}
