/*
 * Loads notifications with an HTTP GET on a background thread and delivers them to a listener on
 * the UI thread. retrieveStream sends the optional login cookie and returns the body stream only
 * for a 200 reply. doInBackground reads the full body as one string, parses it, and builds a
 * NotificationResult from the "response" object. A network error, a non-200 status or malformed
 * JSON all produce null for the listener, and the body is not logged here.
 */
package cr.didi.didi.web;

import android.os.AsyncTask;

import cr.didi.didi.model.NotificationResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotification extends AsyncTask<Void, Void, NotificationResult> {

    /**
     * Receives the parsed notifications, or null when any step failed.
     */
    public interface GetNotificationListener {
        void onNotificationLoaded(NotificationResult notification);
    }

    private final String mUrl;
    private final String mLoginCookie;
    private final GetNotificationListener mListener;

    public GetNotification(String url, String loginCookie, GetNotificationListener listener) {
        mUrl = url;
        mLoginCookie = loginCookie;
        mListener = listener;
    }

    private InputStream retrieveStream(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        // The Cookie header is added only for a non-empty cookie string.
        if(!mLoginCookie.equals("")){
            getRequest.addHeader("Cookie", mLoginCookie);
        }

        try {
            final HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // Only status 200 proceeds; any other code shuts down the client's connections and
            // returns null.
            if (statusCode != HttpStatus.SC_OK) {
                client.getConnectionManager().shutdown();
                return null;
            }

            final HttpEntity getResponseEntity = getResponse.getEntity();
            return getResponseEntity.getContent();
        } catch (IOException e) {
            // The request is aborted after an I/O error to free its connection.
            getRequest.abort();
            return null;
        }
    }

    @Override
    protected NotificationResult doInBackground(Void... voids) {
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
        // With "\\A" as the delimiter the scanner's single token is the whole body; an empty body
        // gives "" and the JSON parse then fails.
        java.util.Scanner s = new java.util.Scanner(reader).useDelimiter("\\A");
        String json =  s.hasNext() ? s.next() : "";
        s.close();

        try {
            JSONObject resp = new JSONObject(json);
            JSONObject response = resp.getJSONObject("response");
            // A body without a "response" object throws JSONException and yields null.
            return new NotificationResult(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(NotificationResult notification) {
        mListener.onNotificationLoaded(notification);
    }

}
