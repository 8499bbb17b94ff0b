/*
 * Asks the backend for a taxi by posting pickup coordinates, payment method, wheelchair need and a
 * free-text annotation to /taxi/request, with the login cookie as a header. doInBackground builds
 * and sends the form, then turns the reply into a TaxiResult: the JSON "response" object with -1
 * on success, or null with an error string resource id. onPostExecute delivers that result to the
 * listener on the UI thread.
 */
package cr.didi.didi.web;

import android.location.Location;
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
import java.util.Locale;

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

public class CreateTaxiRequest extends AsyncTask<Void, Void, TaxiResult> {
	public interface CreateTaxiRequestListener {
		public void onCreateTaxiRequest(TaxiResult result);
	}

	private final String mLoginCookie;
	private final String mPayment;
	private final boolean mHandicap;
	private final String mAnnotation;
	private final Location mLocation;

	private final CreateTaxiRequestListener mListener;

	public CreateTaxiRequest(String loginCookie, String payment,
			boolean handicap, String address, String annotation, Location location,
			CreateTaxiRequestListener listener) {
		mLoginCookie = loginCookie;
		mPayment = payment;
		mHandicap = handicap;
		// Address and annotation are joined with one space into the single annotation field; a
		// null part is appended as the text "null".
		mAnnotation = address + " " + annotation;
		mLocation = location;

		mListener = listener;
	}

	@Override
	protected TaxiResult doInBackground(Void... params) {
		HttpClient httpclient = new DefaultHttpClient();

		URI uri;
		try {
			// The empty query makes the URI end in a bare "?"; a syntax error maps to
			// error_unknown.
			uri = new URI("http", "taxi-backend.example:26544", "/taxi/request", "",
					null);
			Prefs.log("CreateTaxiRequest", uri.toASCIIString());
		} catch (URISyntaxException e) {
			return new TaxiResult(null, R.string.error_unknown);
		}

		HttpPost httppost = new HttpPost(uri.toASCIIString());

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// Locale.US keeps the decimal separator a period and %f prints six decimals, so 9.93,
		// -84.08 becomes {'lat':9.930000,'long':-84.080000}, written with single quotes.
		data.add(new BasicNameValuePair("initial_location", String.format(Locale.US,
				"{'lat':%f,'long':%f}", mLocation.getLatitude(), mLocation.getLongitude())));
		data.add(new BasicNameValuePair("payment_method", mPayment));
		// The wheelchair flag is sent as the text true or false.
		data.add(new BasicNameValuePair("wheelchair", String
				.valueOf(mHandicap)));
		data.add(new BasicNameValuePair("annotation", mAnnotation));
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
			Prefs.log("CreateTaxiRequest", "Result: " + result);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return new TaxiResult(null, R.string.error_server_internal);

			JSONObject json = new JSONObject(result);
			if (!json.getBoolean("success")) {
				// Only an exception text equal to this exact sentence is reported as out of
				// coverage; any other failure, with or without an exception field, falls through
				// to error_unknown.
				if (json.has("exception")) {
					String exception = json.getString("exception");
					if (exception.equals("Your request is out of the coverage area and has been canceled"))
						return new TaxiResult(null, R.string.error_taxi_unavailable_there);
				}
				return new TaxiResult(null, R.string.error_unknown);
			}

			// A missing "response" object throws JSONException and is reported as a parse error.
			return new TaxiResult(json.getJSONObject("response"), -1);
		} catch (ParseException e) {
			return new TaxiResult(null, R.string.error_server_response_parse);
		} catch (IOException e) {
			httppost.abort();
			return new TaxiResult(null, R.string.error_server_contact);
		} catch (JSONException e) {
			return new TaxiResult(null, R.string.error_server_response_parse);
		}
	}

	@Override
	protected void onPostExecute(TaxiResult result) {
		if (mListener != null)
			mListener.onCreateTaxiRequest(result);
	}
}
