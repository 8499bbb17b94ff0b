/*
 * Lets the user report a broken link by picking a type from a spinner and optionally typing extra
 * text. The host activity is captured as the listener in onAttach, which runs before
 * onCreateDialog. The accept button passes both values to that listener and cancels the dialog.
 * The window background is a bitmap made by drawing the shared background drawable at the
 * content's measured size.
 */
package cr.didi.didi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cr.didi.didi.R;

/**
 * DialogFragment which allows the user to report a broken link.
 *
 */
public class BrokenLinkDialogFragment extends DialogFragment {

    /**
     * The view fields are filled in onCreateDialog and read later by the accept button's click
     * handler.
     */
    private Spinner mSpinnerMain;
    private EditText mEditTextOther;
    private View mRootView;
    private OnBrokenLinkListener mListener;

    public BrokenLinkDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Kept in a field because it is measured below to size the background bitmap.
        mRootView = inflater.inflate(R.layout.dialog_broken_link, null);
        dialog.getWindow().setContentView(mRootView);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.8f;
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().windowAnimations = R.style.TopRightAnimation;

        /*
         * Draws the background drawable into a bitmap of the measured size of the content
         * and uses it as the window background.
         */
        Drawable background = getResources().getDrawable(R.drawable.background);
        // UNSPECIFIED specs let the layout report its natural size before it is attached.
        // Bitmap.createBitmap throws if either measured dimension is 0, so the layout must measure
        // to a non-empty size.
        mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Bitmap backgroundBitmap = Bitmap.createBitmap(mRootView.getMeasuredWidth(), mRootView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundBitmap);
        background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        background.draw(canvas);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));

        mSpinnerMain = (Spinner) mRootView.findViewById(R.id.spinnerMain);
        mEditTextOther = (EditText) mRootView.findViewById(R.id.editTextOther);

        Button buttonAccept = (Button) mRootView.findViewById(R.id.buttonAccept);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // getSelectedItem() returns null when the spinner has no items, so the
                    // spinner's adapter must hold at least one entry before accept is pressed.
                    mListener.onBrokenLink(mSpinnerMain.getSelectedItem().toString(),
                            mEditTextOther.getText().toString());
                }
                // Runs whether or not a listener is set, so accept always closes the dialog.
                getDialog().cancel();
            }
        });

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnBrokenLinkListener; otherwise this cast throws
        // ClassCastException as soon as the fragment is attached.
        mListener = (OnBrokenLinkListener) activity;
    }

    public interface OnBrokenLinkListener {
        public void onBrokenLink(String type, String other);
    }
}
