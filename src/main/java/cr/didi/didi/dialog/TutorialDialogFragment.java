/*
 * Runs a four-screen tutorial in a full-screen dialog, sliding each screen out to the left while
 * the next slides in from the right, and ends with a register or skip choice. The host activity
 * must implement TutorialDialogListener because onAttach casts it. onClick maps each button to an
 * outgoing and an incoming screen and plays two 400 ms slides: the incoming view becomes visible
 * when its animation starts and the outgoing view is set to GONE when its animation ends. The
 * third Next button closes the dialog instead of opening the registration screen when a user id is
 * stored.
 */
package cr.didi.didi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cr.didi.didi.R;
import cr.didi.didi.util.GifMovieView;
import cr.didi.didi.util.Prefs;

public class TutorialDialogFragment extends DialogFragment implements OnClickListener {
	private View mRootView;
	private TutorialDialogListener mListener;
	
	public interface TutorialDialogListener {
		public void onRegister();
		public void onOmit();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		Dialog d = new Dialog(getActivity(), android.R.style.Theme_Translucent);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mRootView = inflater.inflate(R.layout.dialog_tutorial, null);
		d.getWindow().setContentView(mRootView);
		
		WindowManager.LayoutParams wlp = d.getWindow().getAttributes();
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.dimAmount = 0.8f;
		d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		// Click listeners
		mRootView.findViewById(R.id.buttonStart).setOnClickListener(this);
		mRootView.findViewById(R.id.buttonNext1).setOnClickListener(this);
		mRootView.findViewById(R.id.buttonNext2).setOnClickListener(this);
		mRootView.findViewById(R.id.buttonRegister).setOnClickListener(this);
		mRootView.findViewById(R.id.buttonOmit).setOnClickListener(this);
		
		// GIFs
		GifMovieView gifViewTutorial2 = (GifMovieView) mRootView.findViewById(R.id.gifViewTutorial2);
		gifViewTutorial2.setMovieResource(R.raw.tutorial_gif1);
		GifMovieView gifViewTutorial3 = (GifMovieView) mRootView.findViewById(R.id.gifViewTutorial3);
		gifViewTutorial3.setMovieResource(R.raw.tutorial_gif3);
		
		return d;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// An activity that does not implement TutorialDialogListener makes this cast throw
		// ClassCastException.
		mListener = (TutorialDialogListener) activity;
	}

	@Override
	public void onClick(View v) {
		View inView = null;
		View outView = null;
		// New animation objects are built for each click, so the listeners attached below belong
		// to this transition only.
		Animation in = inFromRightAnimation();
		Animation out = outToLeftAnimation();
		
		switch(v.getId()) {
			case R.id.buttonStart:
				inView = mRootView.findViewById(R.id.layoutTutorialScreen2);
				outView = mRootView.findViewById(R.id.layoutTutorialScreen1);
				break;
			case R.id.buttonNext1:
				inView = mRootView.findViewById(R.id.layoutTutorialScreen3);
				outView = mRootView.findViewById(R.id.layoutTutorialScreen2);
				break;
			case R.id.buttonNext2:
				// Logged-in users skip the registration screen
				String userId = Prefs.getString(getActivity(), "login_user_id", "");
				if (userId.equals(""))
				{
					inView = mRootView.findViewById(R.id.layoutTutorialScreen4);
					outView = mRootView.findViewById(R.id.layoutTutorialScreen3);
					break;
				}
				else
				{
					getDialog().cancel();
					return;
				}
			case R.id.buttonRegister:
				// Relies on mListener having been set in onAttach.
				mListener.onRegister();
				getDialog().cancel();
				return;
			case R.id.buttonOmit:
				mListener.onOmit();
				getDialog().cancel();
				return;
		}
		
		// Both views are null for ids that match no case, so no animation runs.
		if(inView != null && outView != null) {
			inView.setAnimation(in);
			final View inViewFinal = inView;
			in.setAnimationListener(new Animation.AnimationListener() {
			     @Override
			     public void onAnimationStart(final Animation animation) {
			    	 // The incoming screen becomes visible only when its slide begins, so it
			    	 // appears from the right edge instead of popping into place first.
			    	 inViewFinal.setVisibility(View.VISIBLE);
			     }

			     @Override
			     public void onAnimationRepeat(final Animation animation) {
			     }

			     @Override
			     public void onAnimationEnd(final Animation animation) {
			     }
			});
			
			final View outViewFinal = outView;
			out.setAnimationListener(new Animation.AnimationListener() {
			     @Override
			     public void onAnimationStart(final Animation animation) {
			     }

			     @Override
			     public void onAnimationRepeat(final Animation animation) {
			     }

			     @Override
			     public void onAnimationEnd(final Animation animation) {
			    	 // GONE removes the old screen from layout once it has left the view, leaving
			    	 // only the new screen.
			    	 outViewFinal.setVisibility(View.GONE);
			     }
			});
			
			// Both animations start together and last the same time, so the two screens move side
			// by side.
			outView.startAnimation(out); 
			inView.startAnimation(in);
		}
	}
	
	private Animation inFromRightAnimation() {

        // RELATIVE_TO_PARENT 1.0 to 0.0 on X moves the view from one parent width right of its
        // place back to its place; in a 1080 px wide parent it travels from offset 1080 to 0, and
        // Y stays fixed.
        Animation inFromRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(400);
        // AccelerateInterpolator starts slowly and speeds up, so the slide moves fastest just
        // before it ends.
        inFromRight.setInterpolator(new AccelerateInterpolator());
        
        return inFromRight;
    }
    private Animation outToLeftAnimation() {
        // X goes from 0 to -1.0 parent widths, so the view leaves across the left edge, for
        // example from 0 to -1080 px in a 1080 px parent, keeping pace with the incoming screen.
        Animation outToLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f
        );
        outToLeft.setDuration(400);
        outToLeft.setInterpolator(new AccelerateInterpolator());
        
        return outToLeft;
    }
}
