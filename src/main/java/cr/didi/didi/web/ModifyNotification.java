/*
 * Turns push notifications on or off for the signed-in user on a background thread and reports an
 * error code to a listener on the main thread. doInBackground sends an authenticated PUT with one
 * form field to the caller-supplied URL. It maps the HTTP status and the JSON success flag to -1
 * for success or a string resource id, and onPostExecute hands that code to the listener.
 */
package cr.didi.didi.web;

import android.os.AsyncTask;

import cr.didi.didi.R;
import cr.didi.didi.util.Prefs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class ModifyNotification extends AsyncTask<Void, Void, Integer> {
    private final String mLoginCookie;
    private final String mUrl;
    private final boolean mNotifications;
    private final ModifyNotificationListener mListener;

    /**
     * errorCode is -1 on success, otherwise a string resource id describing the failure.
     */
    public interface ModifyNotificationListener {
        public void onModifyNotification(int errorCode);
    }

    public ModifyNotification(String loginCookie, String url, boolean notifications,
                              ModifyNotificationListener listener) {
        mLoginCookie = loginCookie;
        mUrl = url;
        mNotifications = notifications;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPut httpPut = new HttpPut(mUrl);
        Prefs.log("ModifyNotification", "Request: " + mUrl);

        // The login cookie is sent verbatim as the Cookie header to authenticate the PUT.
        httpPut.addHeader("Cookie", mLoginCookie);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The flag travels as text: true sends notifications=enabled, false sends
        // notifications=disabled.
        nameValuePairs.add(new BasicNameValuePair("notifications", mNotifications ? "enabled" : "disabled"));
        try {
            httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            return R.string.error_unknown;
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpPut);
            // The body is read and the client shut down before the status is examined, so the
            // reply is logged even when the status is an error.
            String result = EntityUtils.toString(httpResponse.getEntity());
            httpClient.getConnectionManager().shutdown();
            Prefs.log("ModifyNotifications", "Result: " + result);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            // A 200 reply with success false becomes error_modify_user; a 200 with success true
            // falls through to the -1 at the end.
            if (statusCode == HttpStatus.SC_OK) {
                JSONObject jsonObject = new JSONObject(result);
                boolean status = jsonObject.getBoolean("success");
                if (!status) {
                    return R.string.error_modify_user;
                }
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

        return -1;
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        // mListener is not null-checked, so a listener must be supplied; the Integer is unboxed
        // into the int parameter.
        mListener.onModifyNotification(errorCode);
    }
}
