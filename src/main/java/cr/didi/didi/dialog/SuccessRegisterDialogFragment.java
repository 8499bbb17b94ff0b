/*
 * Shows a full-screen, dimmed, untitled dialog with three tappable areas and reports the choice to
 * a listener passed to newInstance. Each area's handler first calls its listener method and then
 * cancels the dialog. Cancelling reaches this fragment's onCancel, so the listener gets onCancel
 * after whichever action was chosen, and only onCancel when the dialog is dismissed by back press.
 */
package cr.didi.didi.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;

import cr.didi.didi.R;

public class SuccessRegisterDialogFragment extends DialogFragment {
	private SuccessRegisterDialogListener mListener;

	public interface SuccessRegisterDialogListener {
		public void onViewDiDi();

		public void onPersonalize();
		
		public void onTaxi();

		public void onCancel();
	}

	/**
	 * The listener is kept only in a field; null is allowed and makes every callback a no-op.
	 */
	public static SuccessRegisterDialogFragment newInstance(SuccessRegisterDialogListener listener) {
		SuccessRegisterDialogFragment f = new SuccessRegisterDialogFragment();
		f.mListener = listener;
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View view = inflater.inflate(R.layout.dialog_success_register, null);
		d.getWindow().setContentView(view);
		
		WindowManager.LayoutParams wlp = d.getWindow().getAttributes();
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		// The 0.8 dim amount has an effect only because FLAG_DIM_BEHIND is added next; it darkens
		// whatever lies behind the window.
		wlp.dimAmount = 0.8f;
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// Animation
		d.getWindow().getAttributes().windowAnimations = R.style.RightAnimation;
		
		view.findViewById(R.id.layoutViewDiDi).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onViewDiDi();
				// cancel() rather than dismiss() routes through onCancel below, so a second
				// notification follows the action callback.
				getDialog().cancel();
			}
		});
		view.findViewById(R.id.layoutPersonalize).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onPersonalize();
				getDialog().cancel();
			}
		});
		view.findViewById(R.id.layoutTaxi).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onTaxi();
				getDialog().cancel();
			}
		});
		
		return d;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		
		if(mListener != null)
			mListener.onCancel();
	}
}
