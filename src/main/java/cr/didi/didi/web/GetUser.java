/*
 * Loads a user profile with an HTTP GET on a background thread and delivers it to a listener on
 * the UI thread. retrieveStream sends the optional login cookie and returns the body stream
 * whatever the status code. doInBackground reads the whole body, logs it, and builds a User from
 * the "response" object. An I/O error or a body that is not JSON with a "response" object gives
 * the listener null.
 */
package cr.didi.didi.web;

import android.os.AsyncTask;

import cr.didi.didi.model.User;
import cr.didi.didi.util.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUser extends AsyncTask<Void, Void, User> {

    /**
     * Receives the loaded User, or null when the request or parse failed.
     */
    public interface OnUserLoadedListener {
        void onUserLoaded(User user);
    }

    private final String mUrl;
    private final String mLoginCookie;
    private final OnUserLoadedListener mListener;

    public GetUser(String url, String loginCookie, OnUserLoadedListener listener) {
        mUrl = url;
        mLoginCookie = loginCookie;
        mListener = listener;
    }
    private InputStream retrieveStream(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        // The Cookie header is sent only when the cookie string is non-empty.
        if(!mLoginCookie.equals("")){
            getRequest.addHeader("Cookie", mLoginCookie);
        }

        try {
            final HttpResponse getResponse = client.execute(getRequest);

            // No status check is made here, so the body of any reply reaches the parser; only JSON
            // with a "response" object becomes a User.
            final HttpEntity getResponseEntity = getResponse.getEntity();
            return getResponseEntity.getContent();
        } catch (IOException e) {
            // The request is aborted after an I/O error to release its connection.
            getRequest.abort();
            return null;
        }
    }

    @Override
    protected User doInBackground(Void... params) {
        InputStream inputStream = retrieveStream(mUrl);
        Reader reader;
        if(inputStream != null)
            try {
                reader = new InputStreamReader(inputStream);
            } catch (Exception e) {
                return null;
            }
        else
            return null;
        // The "\\A" delimiter makes the full body a single token; an empty body gives "" and
        // parsing fails.
        java.util.Scanner s = new java.util.Scanner(reader).useDelimiter("\\A");
        String json =  s.hasNext() ? s.next() : "";
        s.close();

        Prefs.log("GetUser", "Response:" + json);

        try {
             JSONObject resp = new JSONObject(json);
             JSONObject response = resp.getJSONObject("response");
            // Any JSONException is printed and the task returns null.
            return new User(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    @Override
    protected void onPostExecute(User user) {
        mListener.onUserLoaded(user);
    }
}
