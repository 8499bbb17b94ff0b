/*
 * Casts an upvote for a place by sending a background HTTP POST to a server. The caller's latitude
 * and longitude go in the query string, the place id goes in a URL-encoded form body, and the
 * login cookie goes in a header. doInBackground reduces every outcome to one integer, and
 * onPostExecute passes that integer to the optional listener on the UI thread.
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
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UpVotePlace extends AsyncTask<Void, Void, Integer> {

    /**
     * The listener receives exactly the value doInBackground returned.
     */
    public static interface UpVotePlaceListener {
        public void onUpVote(int errorCode);
    }

    private final String mPlaceId;
    private final String mLoginCookie;
    /**
     * Must be non-null, because doInBackground reads its coordinates without a check.
     */
    private final Location mLocation;
    private final UpVotePlaceListener mListener;

    public UpVotePlace(String placeId, String loginCookie, Location location,
                       UpVotePlaceListener listener) {
        mPlaceId = placeId;
        mLoginCookie = loginCookie;
        mLocation = location;
        mListener = listener;
    }

    // Returns -1 on success, otherwise the string resource id of the error.
    @Override
    protected Integer doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        URI uri = null;
        try {
            // Builds a query such as "location=9.93,-84.08", with latitude then longitude joined
            // by a comma; the multi-argument URI constructor quotes any illegal characters.
            uri = new URI("http", "server.example:26544", "/upvote",
                    "location=" + mLocation.getLatitude() + "," + mLocation.getLongitude(), null);
            Prefs.log("UpVotePlace", uri.toASCIIString());
        } catch (URISyntaxException e) {
            return R.string.error_unknown;
        }

        HttpPost post = new HttpPost(uri.toASCIIString());
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        // The place id is prefixed with "oid", so place "123" is sent as "oid123".
        pairs.add(new BasicNameValuePair("item_id", "oid" + mPlaceId));
        // The stored cookie string is sent unchanged as the whole Cookie header value.
        post.addHeader("Cookie", mLoginCookie);

        try {
            post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return R.string.error_unknown;
        }

        try {
            HttpResponse httpResponse = httpClient.execute(post);
            String response = EntityUtils.toString(httpResponse.getEntity());
            // The connection manager is shut down only after the body has been read into a string,
            // so the body is still available below.
            httpClient.getConnectionManager().shutdown();

            // Any status other than 200 is reported as an internal server error, without reading
            // the body.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return R.string.error_server_internal;
            } else {
                JSONObject jsonObject = new JSONObject(response);
                // getBoolean throws JSONException if "success" is missing or not a boolean, which
                // is reported as a parse error.
                if (!jsonObject.getBoolean("success")) {
                    return R.string.error_unknown;
                }
            }
        } catch (ParseException e) {
            return R.string.error_server_response_parse;
        } catch (IOException e) {
            // Aborting releases the connection held by the failed request.
            post.abort();
            return R.string.error_server_contact;
        } catch (JSONException e) {
            return R.string.error_server_response_parse;
        }

        return -1;
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        // With no listener, the result is dropped.
        if (mListener != null)
            mListener.onUpVote(errorCode);
    }
}
