/*
 * Loads one page of feed items with an HTTP GET on a background thread and returns them with a
 * paging token to a listener on the UI thread. retrieveStream sets the system User-Agent and sends
 * the optional cookie plus screen_width and language headers. doInBackground parses the "response"
 * object, stores its "token" in mToken and builds a Feed from each entry of "results".
 * onPostExecute reads mToken after doInBackground has run, so the token travels beside the list
 * rather than inside it. Failures give an empty list instead of null.
 */
package cr.didi.didi.web;

import android.content.Context;
import android.os.AsyncTask;

import cr.didi.didi.model.Feed;
import cr.didi.didi.util.Prefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadFeedData extends AsyncTask<Void, Void, ArrayList<Feed>> {

    /**
     * nextToken is the "token" value from the reply, or null when the reply had none or failed
     * before parsing.
     */
    public interface FeedDataListener {
        void onFeedDataLoaded(ArrayList<Feed> feedList, String nextToken);
    }

    private final Context mContext;
    private final String mUrl;
    private final String mLoginCookie;
    private final FeedDataListener mListener;
    private final int mScreenWidth;
    /**
     * Written by doInBackground and read by onPostExecute; AsyncTask runs those two in that order,
     * so the listener sees the value from this run.
     */
    private String mToken;

    public LoadFeedData(Context context, String url, String loginCookie, int screenWidth, FeedDataListener listener) {
        mContext = context;
        mUrl = url;
        mLoginCookie = loginCookie;
        mScreenWidth = screenWidth;
        mListener = listener;
    }

    private InputStream retrieveStream(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        // The User-Agent is taken from the http.agent system property rather than the library
        // default.
        client.getParams().setParameter(
                CoreProtocolPNames.USER_AGENT,
                System.getProperty("http.agent")
        );
        final HttpGet getRequest = new HttpGet(url);
        if(!mLoginCookie.equals("")){
            getRequest.addHeader("Cookie", mLoginCookie);
        }
        // The screen width goes out as a header value, for example 1080 becomes "1080".
        getRequest.addHeader("screen_width", String.valueOf(mScreenWidth));
        getRequest.addHeader("language", Prefs.getLocale(mContext));

        try {
            final HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            // Non-200 replies shut down the connections and return null, which doInBackground
            // turns into an empty list.
            if (statusCode != HttpStatus.SC_OK) {
                client.getConnectionManager().shutdown();
                return null;
            }

            final HttpEntity getResponseEntity = getResponse.getEntity();
            return getResponseEntity.getContent();
        } catch (IOException e) {
            getRequest.abort();
            return null;
        }
    }

    @Override
    protected ArrayList<Feed> doInBackground(Void... voids) {
        InputStream inputStream = retrieveStream(mUrl);
        Reader reader;
        if(inputStream != null)
            try {
                reader = new InputStreamReader(inputStream);
            } catch (Exception e) {
                // On early failures an empty list is returned and mToken is never assigned, so the
                // listener receives null as the token.
                return new ArrayList<Feed>();
            }
        else
            return new ArrayList<Feed>();
        // "\\A" makes the whole body one token; an empty body gives "", which fails the parse
        // below.
        java.util.Scanner s = new java.util.Scanner(reader).useDelimiter("\\A");
        String json =  s.hasNext() ? s.next() : "";
        s.close();
        Prefs.log("LoadFeedData", "Result: " + json);

        JSONArray jsonResult;
        try {
            JSONObject resp = new JSONObject(json);
            JSONObject jsonObject = resp.getJSONObject("response");
            // A reply without "token" sets mToken to null, which tells the listener there is no
            // next page token.
            if(jsonObject.has("token")){
                mToken = jsonObject.getString("token");
            }
            else{
                mToken = null;
            }
            // If "results" is missing, the JSONException below still leaves mToken holding any
            // token already read, paired with an empty list.
            jsonResult = jsonObject.getJSONArray("results");

            ArrayList<Feed> result = new ArrayList<>();
            // Each element is parsed in order; one bad element throws and discards the whole page,
            // not just that item.
            for (int i = 0; i < jsonResult.length(); i++) {
                JSONObject feedJson = jsonResult.getJSONObject(i);
                Feed feed = new Feed(mContext, feedJson);
                result.add(feed);
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Feed> feedList) {
        mListener.onFeedDataLoaded(feedList, mToken);
    }
}
