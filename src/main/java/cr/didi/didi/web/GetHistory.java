/*
 * Loads the user's history with an HTTP GET on a background thread and delivers it to a listener
 * on the UI thread. retrieveStream adds the optional login cookie and a language header taken from
 * Prefs through the stored Context, and returns the body only for a 200 reply. doInBackground
 * reads the full body, parses it and builds a HistoryResult from its "response" object. Every
 * failure on this path becomes a null result.
 */
package cr.didi.didi.web;

import android.content.Context;
import android.os.AsyncTask;

import cr.didi.didi.model.HistoryResult;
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

public class GetHistory extends AsyncTask<Void, Void, HistoryResult> {

    public interface GetHistoryListener {
        void onHistoryLoaded(HistoryResult history);
    }

    /**
     * Needed only to read the locale from Prefs for the language header.
     */
    private final Context mContext;
    private final String mUrl;
    private final String mLoginCookie;
    private final GetHistoryListener mListener;

    public GetHistory(Context context, String url, String loginCookie, GetHistoryListener listener) {
        mContext = context;
        mUrl = url;
        mLoginCookie = loginCookie;
        mListener = listener;
    }

    private InputStream retrieveStream(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        // Cookie is attached only when a non-empty string was supplied.
        if(!mLoginCookie.equals("")){
            getRequest.addHeader("Cookie", mLoginCookie);
        }
        // The language header is sent on every request, with or without a cookie.
        getRequest.addHeader("language", Prefs.getLocale(mContext));

        try {
            final HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // Non-200 replies are dropped: connections are shut down and null is returned without
            // reading the body.
            if (statusCode != HttpStatus.SC_OK) {
                client.getConnectionManager().shutdown();
                return null;
            }

            final HttpEntity getResponseEntity = getResponse.getEntity();
            return getResponseEntity.getContent();
        } catch (IOException e) {
            // On an I/O error the request is aborted so its connection is released.
            getRequest.abort();
            return null;
        }
    }

    @Override
    protected HistoryResult doInBackground(Void... voids) {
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
        // The "\\A" delimiter makes the whole body a single token; an empty body yields "", which
        // fails the parse below.
        java.util.Scanner s = new java.util.Scanner(reader).useDelimiter("\\A");
        String json =  s.hasNext() ? s.next() : "";
        s.close();

        Prefs.log("GetHistory", "Result:" + json);

        try {
            JSONObject resp = new JSONObject(json);
            JSONObject response = resp.getJSONObject("response");
            // Any JSONException, such as a missing "response" key, is printed and turned into a
            // null result.
            return new HistoryResult(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(HistoryResult history) {
        mListener.onHistoryLoaded(history);
    }

}
