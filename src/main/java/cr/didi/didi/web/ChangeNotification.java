/*
 * Sends a PUT to the backend's /notification endpoint on a background thread, naming a place by id
 * in the form body and passing the device location in the query, with the login cookie as a
 * header. The background step reduces every outcome to one int: -1 on success, otherwise a string
 * resource id for the error. onPostExecute hands that int to the listener on the UI thread.
 */
package cr.didi.didi.web;

import android.location.Location;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNotification extends AsyncTask<Void, Void, Integer> {
	public interface ChangeNotificationListener {
		public void onNotificationChanged(int result);
	}

	private final String mPlaceId;
	private final String mLoginCookie;
	private final Location mLocation;

	private final ChangeNotificationListener mListener;

	public ChangeNotification(String placeId, String loginCookie,
			Location location, ChangeNotificationListener listener) {
		mPlaceId = placeId;
		mLoginCookie = loginCookie;
		mLocation = location;
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();
		
		URI uri;
		try {
			// The multi-argument URI constructor quotes characters that are illegal in a query, so
			// a location at 9.93, -84.08 yields the query location=9.93,-84.08; mLocation must be
			// non-null, since a null throws outside the catch.
			uri = new URI("http",
						"taxi-backend.example:26544",
						"/notification",
						"location=" + mLocation.getLatitude() + "," + mLocation.getLongitude(),
						null);
			Prefs.log("ChangeNotification", uri.toASCIIString());
		} catch (URISyntaxException e) {
			return R.string.error_unknown;
		}
		
		HttpPut httpput = new HttpPut(uri.toASCIIString());

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// The place id is sent with an "oid" prefix, so id 42 becomes item_id=oid42.
		data.add(new BasicNameValuePair("item_id", "oid" + mPlaceId));
		httpput.addHeader("Cookie", mLoginCookie);
		try {
			httpput.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			return R.string.error_unknown;
		}

		HttpResponse response;
		try {
			response = httpclient.execute(httpput);
			String result = EntityUtils.toString(response.getEntity());
			httpclient.getConnectionManager().shutdown();

			// The status is checked only after the body is read, so a non-200 reply maps to
			// error_server_internal whatever its body says.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return R.string.error_server_internal;
			// A body without a boolean "success" field throws JSONException and is reported as a
			// parse error.
			if (!new JSONObject(result).getBoolean("success"))
				return R.string.error_unknown;
		} catch (ParseException e) {
			return R.string.error_server_response_parse;
		} catch (IOException e) {
			// After a transport failure the request is aborted and the caller gets
			// error_server_contact.
			httpput.abort();
			return R.string.error_server_contact;
		} catch (JSONException e) {
			return R.string.error_server_response_parse;
		}

		// -1 marks success and is kept apart from the positive resource ids used for errors.
		return -1;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if (mListener != null)
			mListener.onNotificationChanged(result);
	}
}
