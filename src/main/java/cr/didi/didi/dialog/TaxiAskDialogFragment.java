/*
 * Collects extra pickup details for a taxi request, shows the known address, and hands both to a
 * listener when Accept is tapped. onCreateDialog inflates the layout into mRootView, paints a
 * background bitmap sized to the measured content, fills a spinner with stored recent directions,
 * and shows mAddress if it is set. setAddress may supply the address later and reuses loadAddress,
 * which writes into the same root view. While the address is still null, Accept asks the listener
 * for one and leaves the dialog open.
 */
package cr.didi.didi.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cr.didi.didi.R;
import cr.didi.didi.util.Prefs;

import java.util.List;

public class TaxiAskDialogFragment extends RetainedDialogFragment {
	private TaxiAskDialogListener mListener;
	/**
	 * Null means no address is known yet; Accept then calls addressNeeded instead of onTaxiAccept.
	 */
	private String mAddress;
	private View mRootView;
	/**
	 * False until the first onItemSelected call of the spinner the dialog was last built with.
	 */
	private boolean mSpinnerFlag;

	public interface TaxiAskDialogListener {
		public void onTaxiAccept(String address, String details);
		public void addressNeeded();
	}

	public static TaxiAskDialogFragment newInstance(String address, TaxiAskDialogListener listener) {
		TaxiAskDialogFragment f = new TaxiAskDialogFragment();
		f.mListener = listener;
		f.mAddress = address;
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mRootView = inflater.inflate(R.layout.dialog_taxi_ask, null);
		d.getWindow().setContentView(mRootView);
		
		WindowManager.LayoutParams wlp = d.getWindow().getAttributes();
		wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.dimAmount = 0.8f;
		d.setCanceledOnTouchOutside(true);
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// Animation
		d.getWindow().getAttributes().windowAnimations = R.style.BottomAnimation;
		
		// Background
		Drawable background = getResources().getDrawable(R.drawable.background); 
		// UNSPECIFIED in both directions yields the content's natural size, so a layout measuring
		// 300 by 200 px gets a 300 by 200 ARGB_8888 bitmap and the painted background matches the
		// dialog exactly.
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Bitmap backgroundBitmap = Bitmap.createBitmap(mRootView.getMeasuredWidth(), mRootView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBitmap); 
		background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		background.draw(canvas);
		@SuppressWarnings("deprecation")
		BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
		d.getWindow().setBackgroundDrawable(backgroundDrawable); 
		
		mRootView.findViewById(R.id.buttonAccept).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, Accept just cancels the dialog, whether or not an address
				// is known.
				if(mListener != null) {
					if(mAddress == null) {
						// Keep the dialog open until an address is available
						mListener.addressNeeded();
						return;
					}
					else {
						EditText edittext = (EditText) mRootView.findViewById(R.id.editTextTaxiDetails);
						mListener.onTaxiAccept(mAddress, edittext.getText().toString());
					}
				}
				getDialog().cancel();
			}
		});
		
		// Recent directions are read from the taxi_last_directions entry; inserting a blank at
		// index 0 makes the spinner open on an empty choice while list positions still match
		// spinner positions.
		final List<String> lastDirections = Prefs.listFromString(Prefs.getString(getActivity(), "taxi_last_directions", ""));
		lastDirections.add(0, "");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, lastDirections);
		Spinner spinnerLastDirections = (Spinner) mRootView.findViewById(R.id.spinnerLastDirections);
		spinnerLastDirections.setAdapter(dataAdapter);
		// Reset on every build so the new spinner's own initial selection event is ignored again.
		mSpinnerFlag = false;
		spinnerLastDirections.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first call is the spinner's initial selection and is skipped
				if(mSpinnerFlag) {
					EditText edittext = (EditText) mRootView.findViewById(R.id.editTextTaxiDetails);
					// Example: with the list holding a blank and then "Gate 2", picking position 1
					// fills the field with "Gate 2", and picking position 0 clears it.
					edittext.setText(lastDirections.get(position));
				}
				else {
					mSpinnerFlag = true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		loadAddress();
		
		return d;
	}
	
	/**
	 * Needs mRootView from onCreateDialog, so it should only be called once the dialog has been
	 * built.
	 */
	public void setAddress(String address) {
		mAddress = address;
		
		loadAddress();
	}
	
	/**
	 * A null address leaves the address text view as the layout defines it.
	 */
	private void loadAddress() {
		if(mAddress != null) {
			TextView textview = (TextView) mRootView.findViewById(R.id.textViewAddress);
			textview.setText(mAddress);
		}
	}
}
