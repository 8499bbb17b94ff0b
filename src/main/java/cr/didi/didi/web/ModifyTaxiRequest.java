/*
 * Updates the state of a taxi request on a background thread and reports the outcome to an
 * optional listener on the main thread. doInBackground builds the /taxi/request URI and PUTs the
 * request id and new state as a form, authenticated by the login cookie. It maps the HTTP status
 * and JSON success flag to -1 for success or a string resource id, and onPostExecute forwards that
 * code only if a listener was given.
 */
package cr.didi.didi.web;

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
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyTaxiRequest extends AsyncTask<Void, Void, Integer> {
    private final String mLoginCookie;
    private final String mRequestId;
    private final String mStatus;
    private final ModifyTaxiRequestListener mListener;

    /**
     * errorCode is -1 when the server accepted the change, otherwise a string resource id.
     */
    public interface ModifyTaxiRequestListener {
        public void onModifyTaxiRequest(int errorCode);
    }

    public ModifyTaxiRequest(String loginCookie, String requestId, String status, ModifyTaxiRequestListener listener) {
        mLoginCookie = loginCookie;
        mRequestId = requestId;
        mStatus = status;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        URI uri = null;
        try {
            // The URI is assembled from scheme, host with port and path; a URISyntaxException maps
            // to error_unknown.
            uri = new URI("http", "www.service.example:26544", "/taxi/request","", null);
            Prefs.log("ModifyTaxiRequest", uri.toASCIIString());
        } catch (URISyntaxException ex) {
            return R.string.error_unknown;
        }

        HttpPut httpPut = new HttpPut(uri.toASCIIString());

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The request id is sent unchanged under id, and the caller's status string under state.
        nameValuePairs.add(new BasicNameValuePair("id", mRequestId));
        nameValuePairs.add(new BasicNameValuePair("state", mStatus));
        httpPut.addHeader("Cookie", mLoginCookie);

        try {
            httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            return R.string.error_unknown;
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpPut);
            // The body is read and the connection closed before the status is looked at, so the
            // reply is logged whatever the status.
            String result = EntityUtils.toString(httpResponse.getEntity());
            httpClient.getConnectionManager().shutdown();
            Prefs.log("ModifyTaxiRequest", "Result: " + result);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                JSONObject jsonObject = new JSONObject(result);
                boolean status = jsonObject.getBoolean("success");
                // A 200 reply with success false gets only the generic error_unknown, not a more
                // specific code.
                return status ? -1 : R.string.error_unknown;
            } else {
                return R.string.error_server_internal;
            }
        } catch (ParseException e) {
            return R.string.error_server_response_parse;
        } catch (IOException e) {
            httpPut.abort();
            return R.string.error_server_contact;
        } catch (JSONException e) {
            return R.string.error_server_response_parse;
        }
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        // The listener is optional; with null the result is simply dropped after the request
        // completes.
        if (mListener != null) {
            mListener.onModifyTaxiRequest(errorCode);
        }
    }
}
