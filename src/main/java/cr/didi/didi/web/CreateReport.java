/*
 * Posts a user report of a given type with a comment to the backend's /report endpoint on a
 * background thread, authenticated by the login cookie. The outcome is wrapped in a TaxiResult
 * that pairs the JSON "response" object with -1 on success, or null with an error string resource
 * id on failure. onPostExecute passes that result to the listener on the UI thread.
 */
package cr.didi.didi.web;

import android.os.AsyncTask;

import cr.didi.didi.R;
import cr.didi.didi.model.TaxiResult;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateReport extends AsyncTask<Void, Void, TaxiResult> {
	public interface CreateReportListener {
		public void onCreateReport(TaxiResult result);
	}

	private final String mLoginCookie;
	private final String mType;
	private final String mComment;

	private final CreateReportListener mListener;

	public CreateReport(String loginCookie, String type, String comment,
			CreateReportListener listener) {
		mLoginCookie = loginCookie;
		mType = type;
		mComment = comment;
		mListener = listener;
	}

	@Override
	protected TaxiResult doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();

		URI uri;
		try {
			// Passing an empty rather than null query makes the URI end in a bare "?"; a syntax
			// error here maps to error_unknown.
			uri = new URI("http", "taxi-backend.example:26544", "/report", "", null);
			Prefs.log("CreateReport", uri.toASCIIString());
		} catch (URISyntaxException e) {
			return new TaxiResult(null, R.string.error_unknown);
		}

		HttpPost httppost = new HttpPost(uri.toASCIIString());

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("type", mType));
		// Type and comment travel form-encoded as UTF-8 in the body, not in the query.
		data.add(new BasicNameValuePair("comment", mComment));
		httppost.addHeader("Cookie", mLoginCookie);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			return new TaxiResult(null, R.string.error_unknown);
		}

		HttpResponse response;
		try {
			response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			httpclient.getConnectionManager().shutdown();
			// The raw body is logged before the status check, so error replies are logged too.
			Prefs.log("CreateReport", "Result: " + result);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return new TaxiResult(null, R.string.error_server_internal);

			JSONObject json = new JSONObject(result);
			// A false "success" gives error_unknown, while a missing "success" or "response" field
			// throws JSONException and becomes error_server_response_parse.
			if (!json.getBoolean("success")) {
				return new TaxiResult(null, R.string.error_unknown);
			}

			return new TaxiResult(json.getJSONObject("response"), -1);
		} catch (ParseException e) {
			return new TaxiResult(null, R.string.error_server_response_parse);
		} catch (IOException e) {
			// Aborting ends the request after a transport failure before error_server_contact is
			// returned.
			httppost.abort();
			return new TaxiResult(null, R.string.error_server_contact);
		} catch (JSONException e) {
			return new TaxiResult(null, R.string.error_server_response_parse);
		}
	}

	@Override
	protected void onPostExecute(TaxiResult result) {
		if (mListener != null)
			mListener.onCreateReport(result);
	}
}
