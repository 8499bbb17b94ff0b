/*
 * Lets the user choose card or cash payment and toggle a wheelchair option, then stores the
 * choices when Accept is tapped. onCreateDialog reads the three flags through Prefs, registers the
 * fragment as click handler for all four views, and draws the check marks via loadCheckUI. Each
 * tap edits only the in-memory flags and redraws the checks. Nothing is written until Accept calls
 * saveSettingsToPreferences, so closing the dialog another way keeps the stored values unchanged.
 */
package cr.didi.didi.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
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
import android.widget.ImageView;

import cr.didi.didi.R;
import cr.didi.didi.util.Prefs;

public class TaxiSettingsDialogFragment extends DialogFragment implements OnClickListener {
	private View mRootView;
	/**
	 * onClick keeps card and cash exclusive by setting one and clearing the other.
	 */
	private boolean mPaymentCard;
	private boolean mPaymentCash;
	private boolean mWheelchair;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mRootView = inflater.inflate(R.layout.dialog_taxi_options, null);
		d.getWindow().setContentView(mRootView);
		
		WindowManager.LayoutParams wlp = d.getWindow().getAttributes();
		wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlp.dimAmount = 0.8f;
		d.setCanceledOnTouchOutside(true);
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// Animation
		d.getWindow().getAttributes().windowAnimations = R.style.TopRightAnimation;
		
		mRootView.findViewById(R.id.layoutPaymentCard).setOnClickListener(this);
		mRootView.findViewById(R.id.layoutPaymentCash).setOnClickListener(this);
		mRootView.findViewById(R.id.layoutDisabled).setOnClickListener(this);
		mRootView.findViewById(R.id.buttonAccept).setOnClickListener(this);
		
		// Defaults apply when nothing is stored yet: card false, cash true, wheelchair false, so a
		// first opening shows only cash checked.
		mPaymentCard = Prefs.getBoolean(getActivity(), "settings_payment_card", false);
		mPaymentCash = Prefs.getBoolean(getActivity(), "settings_payment_cash", true);
		mWheelchair = Prefs.getBoolean(getActivity(), "settings_wheelchair", false);
		
		// Background
		Drawable background = getResources().getDrawable(R.drawable.background); 
		// The content's natural size from this measurement sizes the bitmap the background is
		// painted into.
		mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Bitmap backgroundBitmap = Bitmap.createBitmap(mRootView.getMeasuredWidth(), mRootView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBitmap); 
		background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		background.draw(canvas);
		@SuppressWarnings("deprecation")
		BitmapDrawable backgroundDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
		d.getWindow().setBackgroundDrawable(backgroundDrawable); 
		
		// Must run after mRootView is set and the flags are read, because it uses both.
		loadCheckUI();
		
		return d;
	}

	@Override
	public void onClick(View v) {
		// Any other clicked view id matches no case and does nothing.
		switch(v.getId()) {
			case R.id.layoutPaymentCard:
				mPaymentCard = true;
				mPaymentCash = false;
				
				loadCheckUI();
				break;
			case R.id.layoutPaymentCash:
				mPaymentCard = false;
				mPaymentCash = true;
				
				loadCheckUI();
				break;
			case R.id.layoutDisabled:
				// Each tap flips the flag, so two taps bring it back to its starting value.
				mWheelchair = !mWheelchair;
				
				loadCheckUI();
				break;
			case R.id.buttonAccept:
				// Saving before cancel keeps the edited flags even though the dialog closes at
				// once.
				saveSettingsToPreferences();
				getDialog().cancel();
				break;
		}
	}
	
	/**
	 * Uses the same keys that onCreateDialog reads, so the next opening shows these values.
	 */
	private void saveSettingsToPreferences() {
		Prefs.setBoolean(getActivity(), "settings_payment_card", mPaymentCard);
		Prefs.setBoolean(getActivity(), "settings_payment_cash", mPaymentCash);
		Prefs.setBoolean(getActivity(), "settings_wheelchair", mWheelchair);
	}
	
	/**
	 * Each of the three options shows ic_check when its flag is true and an empty image when it is
	 * false.
	 */
	private void loadCheckUI() {
		if(mPaymentCard) {
			ImageView paymentCard = (ImageView) mRootView.findViewById(R.id.imageViewCheckPaymentCard);
			paymentCard.setImageResource(R.drawable.ic_check);
		}
		else {
			ImageView paymentCard = (ImageView) mRootView.findViewById(R.id.imageViewCheckPaymentCard);
			paymentCard.setImageDrawable(null);
		}
		
		if(mPaymentCash) {
			ImageView paymentCash = (ImageView) mRootView.findViewById(R.id.imageViewCheckPaymentCash);
			paymentCash.setImageResource(R.drawable.ic_check);
		}
		else {
			ImageView paymentCash = (ImageView) mRootView.findViewById(R.id.imageViewCheckPaymentCash);
			paymentCash.setImageDrawable(null);
		}
		
		if(mWheelchair) {
			ImageView disabled = (ImageView) mRootView.findViewById(R.id.imageViewCheckDisabled);
			disabled.setImageResource(R.drawable.ic_check);
		}
		else {
			ImageView disabled = (ImageView) mRootView.findViewById(R.id.imageViewCheckDisabled);
			disabled.setImageDrawable(null);
		}
	}
}
