/*
 * Loads a gallery with an HTTP GET on a background thread and delivers it to a listener on the UI
 * thread. retrieveStream sends the optional login cookie and returns the body only for a 200
 * reply. doInBackground reads the whole body, takes the "response" object and builds a
 * GalleryResult using the column count given at construction. A network error, a non-200 status or
 * bad JSON each end as a null result for the listener.
 */
package cr.didi.didi.web;

import android.os.AsyncTask;

import cr.didi.didi.model.GalleryResult;
import cr.didi.didi.util.Prefs;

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

public class GetGallery extends AsyncTask<Void, Void, GalleryResult> {

    public interface GetGalleryListener {
        void onGalleryLoaded(GalleryResult gallery);
    }

    private final String mUrl;
    private final String mLoginCookie;
    private final GetGalleryListener mListener;
    /**
     * Column count passed unchanged into GalleryResult together with the parsed response.
     */
    private final int mColumns;

    public GetGallery(String url, String loginCookie, int columns, GetGalleryListener listener) {
        mUrl = url;
        mLoginCookie = loginCookie;
        mColumns = columns;
        mListener = listener;
    }

    private InputStream retrieveStream(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        // The Cookie header goes out only when the cookie string is non-empty.
        if(!mLoginCookie.equals("")){
            getRequest.addHeader("Cookie", mLoginCookie);
        }

        try {
            final HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // A status other than 200 shuts down the client's connections and returns null, so the
            // error body is never parsed.
            if (statusCode != HttpStatus.SC_OK) {
                client.getConnectionManager().shutdown();
                return null;
            }

            final HttpEntity getResponseEntity = getResponse.getEntity();
            return getResponseEntity.getContent();
        } catch (IOException e) {
            // Aborting the request releases its connection after an I/O failure; null marks the
            // failure for doInBackground.
            getRequest.abort();
            return null;
        }
    }

    @Override
    protected GalleryResult doInBackground(Void... voids) {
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
        // "\\A" matches only at input start, so the one token is the full body; an empty body
        // becomes "" and then fails JSON parsing.
        java.util.Scanner s = new java.util.Scanner(reader).useDelimiter("\\A");
        String json =  s.hasNext() ? s.next() : "";
        s.close();

        Prefs.log("GetGallery", "Result:" + json);

        try {
            JSONObject resp = new JSONObject(json);
            JSONObject response = resp.getJSONObject("response");
            // Missing or non-object "response" throws JSONException, so the listener receives
            // null.
            return new GalleryResult(response, mColumns);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(GalleryResult gallery) {
        mListener.onGalleryLoaded(gallery);
    }
}
