/*
 * Loads an achievement record with an HTTP GET on a background thread and hands the parsed result
 * to a listener. doInBackground calls retrieveStream, which sends the login cookie and returns the
 * body stream only for a 200 reply. The whole body is read as one string and parsed as JSON, and
 * its "response" object is passed to AchievementResult. Any failure on this path yields null, and
 * onPostExecute passes that null to the listener on the UI thread.
 */
package cr.didi.didi.web;

import android.os.AsyncTask;

import cr.didi.didi.model.AchievementResult;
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

public class GetAchievement extends AsyncTask<Void, Void, AchievementResult> {

    /**
     * Called once the task finishes; the argument is null when the request, the read or the JSON
     * parse failed.
     */
    public interface GetAchievementListener {
        void onAchievementLoaded(AchievementResult receivedAchievementResult);
    }

    private final String mUrl;
    private final String mLoginCookie;
    private final GetAchievementListener mListener;


    public GetAchievement(String url, String loginCookie, GetAchievementListener listener) {
        mUrl = url;
        mLoginCookie = loginCookie;
        mListener = listener;
    }
    private InputStream retrieveStream(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);

        // The Cookie header is added only when a non-empty cookie string was given, so "" sends
        // the request without one.
        if(!mLoginCookie.equals("")){
            getRequest.addHeader("Cookie", mLoginCookie);
        }

        try {
            final HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // Any status other than 200 counts as failure: the client's connection manager is shut
            // down and null tells doInBackground to give up.
            if (statusCode != HttpStatus.SC_OK) {
                client.getConnectionManager().shutdown();
                return null;
            }

            final HttpEntity getResponseEntity = getResponse.getEntity();
            return getResponseEntity.getContent();
        } catch (IOException e) {
            // On a network error the request is aborted to release its connection before returning
            // null.
            getRequest.abort();
            return null;
        }
    }

    @Override
    protected AchievementResult doInBackground(Void... voids) {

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
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // body; an empty body gives "", which then fails parsing and ends as null.
        java.util.Scanner s = new java.util.Scanner(reader).useDelimiter("\\A");
        String json =  s.hasNext() ? s.next() : "";
        s.close();

        Prefs.log("GetAchievement", "Result: " + json);

        try {
            // A body without a top-level "response" object throws JSONException here and the task
            // result becomes null.
            JSONObject resp = new JSONObject(json);
            JSONObject response = resp.getJSONObject("response");
            return new AchievementResult(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(AchievementResult result) {
        mListener.onAchievementLoaded(result);
    }
}
