/*
 * Loads ranking data with an HTTP GET on a background thread and delivers it to a listener on the
 * UI thread. retrieveStream adds the optional login cookie and returns the body only for a 200
 * reply. doInBackground reads the whole body, parses it, and hands its "response" object to
 * RankingResult. Failure at any step gives the listener null, and the body is not logged.
 */
package cr.didi.didi.web;

import android.os.AsyncTask;

import cr.didi.didi.model.RankingResult;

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

public class GetRanking extends AsyncTask<Void, Void, RankingResult> {

    /**
     * Receives the ranking, or null after a network, status or parse failure.
     */
    public interface GetRankingListener {
        void onRankingLoaded(RankingResult ranking);
    }

    private final String mUrl;
    private final String mLoginCookie;
    private final GetRankingListener mListener;

    public GetRanking(String url, String loginCookie, GetRankingListener listener) {
        mUrl = url;
        mLoginCookie = loginCookie;
        mListener = listener;
    }

    private InputStream retrieveStream(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        // Cookie is sent only when a non-empty one was provided.
        if(!mLoginCookie.equals("")){
            getRequest.addHeader("Cookie", mLoginCookie);
        }

        try {
            final HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // Any status but 200 shuts down connections and returns null without reading the body.
            if (statusCode != HttpStatus.SC_OK) {
                client.getConnectionManager().shutdown();
                return null;
            }

            final HttpEntity getResponseEntity = getResponse.getEntity();
            return getResponseEntity.getContent();
        } catch (IOException e) {
            // Aborting after an I/O error releases the connection; null signals failure.
            getRequest.abort();
            return null;
        }
    }

    @Override
    protected RankingResult doInBackground(Void... voids) {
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
        // "\\A" matches only at the start, so the full body is one token; an empty body becomes ""
        // and fails parsing.
        java.util.Scanner s = new java.util.Scanner(reader).useDelimiter("\\A");
        String json =  s.hasNext() ? s.next() : "";
        s.close();

        try {
            JSONObject resp = new JSONObject(json);
            JSONObject response = resp.getJSONObject("response");
            // Missing "response" or invalid JSON throws JSONException, and the task returns null.
            return new RankingResult(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(RankingResult ranking) {
        mListener.onRankingLoaded(ranking);
    }
}
