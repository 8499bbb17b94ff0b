/*
 * Asks why a taxi request is being cancelled and gives the request id, the selected reason and
 * free text to a listener when Accept is tapped. onCreateDialog inflates the layout, paints the
 * shared background into a bitmap sized to the measured content, and keeps the spinner and the
 * text field in fields so the click handler can read them later. Accept notifies the listener and
 * then cancels; a touch outside cancels without any notification.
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
import android.widget.EditText;
import android.widget.Spinner;

import cr.didi.didi.R;

public class TaxiCancelFeedbackDialogFragment extends RetainedDialogFragment {
	private OnTaxiCancelFeedbackListener mListener;
	/**
	 * Handed back unchanged in onTaxiCancel so the receiver can match the feedback to its request.
	 */
	private String mRequestId;
	private Spinner mSpinnerMain;
	private EditText mEditTextOther;
	private View mRootView;

	public interface OnTaxiCancelFeedbackListener {
		public void onTaxiCancel(String requestId, String problem, String other);
	}

	public static TaxiCancelFeedbackDialogFragment newInstance(String requestId, OnTaxiCancelFeedbackListener listener) {
		TaxiCancelFeedbackDialogFragment f = new TaxiCancelFeedbackDialogFragment();
		f.mRequestId = requestId;
		f.mListener = listener;
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mRootView = inflater.inflate(R.layout.dialog_taxi_cancel, null);
		d.getWindow().setContentView(mRootView);
		
		WindowManager.LayoutParams wlp = d.getWindow().getAttributes();
		wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.dimAmount = 0.8f;
		// A touch outside closes the dialog without calling the listener, so no reason is reported
		// in that case.
		d.setCanceledOnTouchOutside(true);
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// Animation
		d.getWindow().getAttributes().windowAnimations = R.style.TopRightAnimation;
		
		// Background
		Drawable background = getResources().getDrawable(R.drawable.background); 
		// Measuring with UNSPECIFIED gives the content's natural size, which becomes the size of
		// the bitmap the background drawable is painted into before it is set as the window
		// background.
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Bitmap backgroundBitmap = Bitmap.createBitmap(mRootView.getMeasuredWidth(), mRootView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBitmap); 
		background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		background.draw(canvas);
		@SuppressWarnings("deprecation")
		BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
		d.getWindow().setBackgroundDrawable(backgroundDrawable); 
		
		mSpinnerMain = (Spinner) mRootView.findViewById(R.id.spinnerMain);
		mEditTextOther = (EditText) mRootView.findViewById(R.id.editTextOther);
		
		mRootView.findViewById(R.id.buttonAccept).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					// The selected spinner entry is turned into text with toString(); the
					// free-text field is sent as typed, which may be an empty string.
					mListener.onTaxiCancel(mRequestId, mSpinnerMain.getSelectedItem().toString(), mEditTextOther.getText().toString());
				}
				getDialog().cancel();
			}
		});
		
		return d;
	}
}
