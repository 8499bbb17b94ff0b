/*
 * Loads one place with an HTTP GET on a background thread and delivers it to a listener on the UI
 * thread. retrieveStream sends the optional login cookie and a language header from Prefs, and
 * returns the body stream whatever the status code. doInBackground reads the whole body, logs it,
 * and builds a Place from the "response" object. An I/O error or a body without a "response"
 * object gives the listener null.
 */
package cr.didi.didi.web;

import android.content.Context;
import android.os.AsyncTask;

import cr.didi.didi.model.Place;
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

public class LoadPlaceData extends AsyncTask<Void, Void, Place> {

    /**
     * Receives the loaded Place, or null after a network or parse failure.
     */
    public interface OnPlaceLoadedListener {
        void onPlaceLoaded(Place place);
    }

    private final String mUrl;
    /**
     * Used only to read the locale from Prefs for the language header.
     */
    private final Context mContext;
    private final String mLoginCookie;
    private final OnPlaceLoadedListener mListener;

    public LoadPlaceData(Context context, String url, String loginCookie, OnPlaceLoadedListener listener) {
        mUrl = url;
        mContext = context;
        mLoginCookie = loginCookie;
        mListener = listener;
    }

    private InputStream retrieveStream(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        // Cookie is sent only for a non-empty cookie string.
        if(!mLoginCookie.equals("")){
            getRequest.addHeader("Cookie", mLoginCookie);
        }
        // The language header is added on every request.
        getRequest.addHeader("language", Prefs.getLocale(mContext));

        try {
            final HttpResponse getResponse = client.execute(getRequest);

            // The status code is not checked, so any reply body is parsed; only JSON with a
            // "response" object becomes a Place.
            final HttpEntity getResponseEntity = getResponse.getEntity();
            return getResponseEntity.getContent();
        } catch (IOException e) {
            // The request is aborted after an I/O error to release its connection.
            getRequest.abort();
            return null;
        }
    }

    @Override
    protected Place doInBackground(Void... voids) {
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
        // The "\\A" delimiter returns the entire body as one token; an empty body yields "" and
        // parsing fails.
        java.util.Scanner s = new java.util.Scanner(reader).useDelimiter("\\A");
        String json =  s.hasNext() ? s.next() : "";
        s.close();
        Prefs.log("LoadPlaceData", "Result: " + json);

        JSONObject jsonObject;
        try {
            JSONObject resp = new JSONObject(json);
            jsonObject = resp.getJSONObject("response");
            // Any JSONException is printed and null is returned to the listener.
            return new Place(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Place place) {
        mListener.onPlaceLoaded(place);
    }
}
