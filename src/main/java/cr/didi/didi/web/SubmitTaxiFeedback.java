/*
 * Sends a rating, comment and cancel reason for a taxi request on a background thread and reports
 * the outcome to an optional listener on the main thread. doInBackground POSTs these as a form to
 * /taxi/feedback with the login cookie. It maps the HTTP status and JSON success flag to -1 for
 * success or a string resource id, and onPostExecute forwards the code only when a listener was
 * set.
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitTaxiFeedback extends AsyncTask<Void, Void, Integer> {
    private final String mLoginCookie;
    private final String mRequestId;
    /**
     * Sent as its decimal text, e.g. 4 goes out as rating=4.
     */
    private final int mRating;
    private final String mComment;
    private final String mCancelReason;
    private final SubmitTaxiFeedbackListener mListener;

    /**
     * errorCode is -1 when the feedback was accepted, otherwise a string resource id.
     */
    public interface SubmitTaxiFeedbackListener {
        public void onSubmitTaxiFeedback(int errorCode);
    }

    public SubmitTaxiFeedback(String loginCookie, String requestId, int rating, String comment,
                              String cancelReason, SubmitTaxiFeedbackListener listener) {
        mLoginCookie = loginCookie;
        mRequestId = requestId;
        mRating = rating;
        mComment = comment;
        mCancelReason = cancelReason;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        URI uri = null;
        try {
            // The URI is assembled from scheme, host with port and path; a URISyntaxException maps
            // to error_unknown.
            uri = new URI("http", "www.service.example:26544", "/taxi/feedback","", null);
            Prefs.log("SubmitTaxiFeedback", uri.toASCIIString());
        } catch (URISyntaxException ex) {
            return R.string.error_unknown;
        }

        HttpPost httpPost = new HttpPost(uri.toASCIIString());

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The request id is sent with "oid" prepended, e.g. "abc123" goes out as id=oidabc123.
        nameValuePairs.add(new BasicNameValuePair("id", "oid" + mRequestId));
        nameValuePairs.add(new BasicNameValuePair("rating", String.valueOf(mRating)));
        // comment and cancel_reason are always included; UrlEncodedFormEntity encodes them as
        // UTF-8 form data, so a space becomes a plus sign.
        nameValuePairs.add(new BasicNameValuePair("comment", mComment));
        nameValuePairs.add(new BasicNameValuePair("cancel_reason", mCancelReason));
        // The login cookie is sent verbatim as the Cookie header to authenticate the POST.
        httpPost.addHeader("Cookie", mLoginCookie);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            return R.string.error_unknown;
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // The body is read and the connection closed before the status check, so the reply is
            // logged whatever the status.
            String result = EntityUtils.toString(httpResponse.getEntity());
            httpClient.getConnectionManager().shutdown();
            Prefs.log("SubmitTaxiFeedback", "Result: " + result);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                JSONObject jsonObject = new JSONObject(result);
                boolean status = jsonObject.getBoolean("success");
                // A 200 reply with success false yields the generic error_unknown.
                return status ? -1 : R.string.error_unknown;
            } else {
                return R.string.error_server_internal;
            }
        } catch (ParseException e) {
            return R.string.error_server_response_parse;
        } catch (IOException e) {
            // Aborting releases a connection left by a failed execute or read, and
            // error_server_contact is returned.
            httpPost.abort();
            return R.string.error_server_contact;
        } catch (JSONException e) {
            return R.string.error_server_response_parse;
        }
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        // The listener is optional; with null the result is dropped once the request finishes.
        if (mListener != null) {
            mListener.onSubmitTaxiFeedback(errorCode);
        }
    }
}
