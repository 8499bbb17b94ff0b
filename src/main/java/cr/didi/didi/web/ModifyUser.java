/*
 * Updates the user's profile on a background thread and reports an error code to a listener on the
 * main thread. doInBackground PUTs to the caller-supplied URL with the login cookie and sends only
 * the profile fields that are not empty. It then maps the HTTP status and the JSON success flag to
 * -1 for success or a string resource id, which onPostExecute passes on.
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

public class ModifyUser extends AsyncTask<Void, Void, Integer> {
    private final String mLoginCookie;
    private final String mUrl;
    private final String mName;
    private final String mEmail;
    private final String mPassword;
    private final String mBirthday;
    /**
     * Holds the value sent to the server under the form key gender.
     */
    private final String mGenre;
    private final String mPhoneNumber;
    private final ModifyUserListener mListener;

    /**
     * errorCode is -1 on success, otherwise a string resource id.
     */
    public interface ModifyUserListener {
        public void onModifyUser(int errorCode);
    }

    /**
     * Every text argument must be non-null because each is compared with equals; an empty string
     * keeps that field out of the form.
     */
    public ModifyUser(String loginCookie, String url, String name, String email, String password,
                      String birthday, String genre, String phoneNumber, ModifyUserListener listener) {
        mLoginCookie = loginCookie;
        mUrl = url;
        mName = name;
        mEmail = email;
        mPassword = password;
        mBirthday = birthday;
        mGenre = genre;
        mPhoneNumber = phoneNumber;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPut httpPut = new HttpPut(mUrl);
        Prefs.log("ModifyUser", "Request: " + mUrl);

        httpPut.addHeader("Cookie", mLoginCookie);
        // Only non-empty fields become form pairs, e.g. name "Sam" with every other field empty
        // yields the body name=Sam; if all are empty the body is empty.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        if (!mName.equals("")) {
            nameValuePairs.add(new BasicNameValuePair("name", mName));
        }
        if (!mEmail.equals("")) {
            nameValuePairs.add(new BasicNameValuePair("email", mEmail));
        }
        if (!mPassword.equals("")) {
            nameValuePairs.add(new BasicNameValuePair("password", mPassword));
        }
        if (!mBirthday.equals("")) {
            nameValuePairs.add(new BasicNameValuePair("birthday", mBirthday));
        }
        // The genre argument is renamed here and goes out under the key gender.
        if (!mGenre.equals("")) {
            nameValuePairs.add(new BasicNameValuePair("gender", mGenre));
        }
        if (!mPhoneNumber.equals("")) {
            nameValuePairs.add(new BasicNameValuePair("phone", mPhoneNumber));
        }
        try {
            httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            return R.string.error_unknown;
        }

        try {
            HttpResponse httpResponse = httpClient.execute(httpPut);
            // The body is read and the client shut down before the status check, so the reply is
            // logged even on an error status.
            String result = EntityUtils.toString(httpResponse.getEntity());
            httpClient.getConnectionManager().shutdown();
            Prefs.log("ModifyUser", "Result: " + result);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            // A 200 reply with success false becomes error_modify_user; success true falls through
            // to the final -1.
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
            // Aborting releases any connection left open by a failed execute or body read before
            // error_server_contact is returned.
            httpPut.abort();
            return R.string.error_server_contact;
        } catch (JSONException e) {
            return R.string.error_server_response_parse;
        }

        return -1;
    }

    @Override
    protected void onPostExecute(Integer errorCode) {
        mListener.onModifyUser(errorCode);
    }
}
