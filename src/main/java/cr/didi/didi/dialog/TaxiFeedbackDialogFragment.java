/*
 * Collects a star rating and a comment after a ride and reports both to a listener when Accept is
 * tapped. onCreateDialog inflates the layout, measures it, paints the shared background into a
 * bitmap of that size and sets it as the window background. The click handler looks its views up
 * through the final rootView it captures, so only the listener is kept as a field.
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
import android.widget.RatingBar;

import cr.didi.didi.R;

public class TaxiFeedbackDialogFragment extends RetainedDialogFragment {
	private TaxiFeedbackDialogListener mListener;

	public interface TaxiFeedbackDialogListener {
		public void onTaxiFeedback(int rating, String feedback);
	}

	/**
	 * A null listener is allowed; Accept then only closes the dialog.
	 */
	public static TaxiFeedbackDialogFragment newInstance(TaxiFeedbackDialogListener listener) {
		TaxiFeedbackDialogFragment f = new TaxiFeedbackDialogFragment();
		f.mListener = listener;
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final View rootView = inflater.inflate(R.layout.dialog_taxi_feedback, null);
		d.getWindow().setContentView(rootView);
		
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
		// UNSPECIFIED specs let the layout report its natural width and height, which set the size
		// of the background bitmap below.
		rootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Bitmap backgroundBitmap = Bitmap.createBitmap(rootView.getMeasuredWidth(), rootView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBitmap); 
		background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		background.draw(canvas);
		@SuppressWarnings("deprecation")
		BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
		d.getWindow().setBackgroundDrawable(backgroundDrawable); 
		
		rootView.findViewById(R.id.buttonAccept).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null) {
					EditText edittext = (EditText) rootView.findViewById(R.id.editTextTaxiFeedback);
					RatingBar rating = (RatingBar) rootView.findViewById(R.id.ratingBarFeedback);
					// The cast drops any fraction, so 3.5 stars is reported as 3 and 0.5 as 0.
					mListener.onTaxiFeedback((int) rating.getRating(), edittext.getText().toString());
				}
				getDialog().cancel();
			}
		});
		
		return d;
	}
}
