/*
 * Loads the details of one taxi request with an HTTP GET on a background thread and delivers them
 * to a listener on the UI thread. doInBackground logs the URL, then retrieveStream sends the
 * optional login cookie. On a non-200 reply it logs the error body and returns null; on 200 it
 * returns the body stream. The body is read in full, logged, and its "response" object is passed
 * to TaxiRequestDetail. Any failure leaves the listener with null.
 */
package cr.didi.didi.web;

import android.os.AsyncTask;

import cr.didi.didi.model.TaxiRequestDetail;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTaxiRequestDetail extends AsyncTask<Void, Void, TaxiRequestDetail> {

    /**
     * Called on the UI thread with the detail, or null when the request or parse failed.
     */
    public interface GetTaxiRequestDetailListener {
        void onTaxiRequestDetail(TaxiRequestDetail taxiRequestDetail);
    }

    private final String mUrl;
    private final String mLoginCookie;
    private final GetTaxiRequestDetailListener mListener;


    public GetTaxiRequestDetail(String url, String loginCookie, GetTaxiRequestDetailListener listener) {
        mUrl = url;
        mLoginCookie = loginCookie;
        mListener = listener;
    }

    private InputStream retrieveStream(String url) {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        // The Cookie header is attached only for a non-empty cookie string.
        if(!mLoginCookie.equals("")){
            getRequest.addHeader("Cookie", mLoginCookie);
        }

        try {
            final HttpResponse getResponse = client.execute(getRequest);
            final int statusCode = getResponse.getStatusLine().getStatusCode();

            if (statusCode != HttpStatus.SC_OK){
                // The error body is read fully into a string so it can be logged before the
                // connections are shut down; an IOException while reading it goes to the catch
                // below and also returns null.
                String msg = EntityUtils.toString(getResponse.getEntity());
                Prefs.log("GetTaxiRequestDetail", "Result:" + msg);
                client.getConnectionManager().shutdown();
                return null;
            }

            final HttpEntity getResponseEntity = getResponse.getEntity();
            return getResponseEntity.getContent();
        } catch (IOException e) {
            // Aborting releases the connection after any I/O failure, including one while reading
            // the error body.
            getRequest.abort();
            return null;
        }
    }

    @Override
    protected TaxiRequestDetail doInBackground(Void... params) {
        Prefs.log("GetTaxiRequestDetail", mUrl);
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
        // "\\A" makes the whole body one token; an empty body yields "" and the JSON parse fails.
        java.util.Scanner s = new java.util.Scanner(reader).useDelimiter("\\A");
        String json =  s.hasNext() ? s.next() : "";
        s.close();

        Prefs.log("GetTaxiRequestDetail", "Result" + json);

        try {
            JSONObject resp = new JSONObject(json);
            JSONObject response = resp.getJSONObject("response");
            // A JSONException from a missing "response" or bad JSON is printed and turned into
            // null.
            return new TaxiRequestDetail(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TaxiRequestDetail taxiRequestDetail) {
        mListener.onTaxiRequestDetail(taxiRequestDetail);
    }
}
