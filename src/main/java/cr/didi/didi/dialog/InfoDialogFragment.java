/*
 * Shows an optional icon, an optional title and a message, and can close itself after a delay. An
 * int value of -1 means "not given" for the message, icon, title and delay. When a delay is set, a
 * Handler posts a runnable that cancels the dialog. Both onDestroyView and onCancel remove that
 * runnable, and every cancel, whether by timer, outside tap or back, reaches the optional close
 * listener.
 */
package cr.didi.didi.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cr.didi.didi.R;

/**
 * DialogFragment which simply displays a dialog with an image,
 * a title and a description. It can also auto-close after some time.
 */
public class InfoDialogFragment extends RetainedDialogFragment {

    private int mMessage;
    private String mMessageString;
    private int mIcon;
    private int mTitle;
    private int mAutoCloseDelay;
    /**
     * Set only when an auto-close delay is given; the null checks in onDestroyView and onCancel
     * depend on that.
     */
    Handler mHandler;
    Runnable mRunnable;
    private InfoDialogCloseListener mListener;

    public InfoDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Sets every int field to -1, so this dialog shows only the text, with no title, the layout's
     * default icon and no auto-close.
     */
    public static InfoDialogFragment newInstance(String message) {
        InfoDialogFragment f = new InfoDialogFragment();
        f.mMessageString = message;
        f.mMessage = -1;
        f.mIcon = -1;
        f.mTitle = -1;
        f.mAutoCloseDelay = -1;
        return f;
    }

    /**
     * Pass -1 for any part to leave out. The delay is in milliseconds because it goes straight to
     * postDelayed.
     */
    public static InfoDialogFragment newInstance(int message, int icon, int title, int autoCloseDelay) {
        InfoDialogFragment f = new InfoDialogFragment();
        f.mMessage = message;
        f.mIcon = icon;
        f.mTitle = title;
        f.mAutoCloseDelay = autoCloseDelay;
        return f;
    }

    public static InfoDialogFragment newInstance(int message, int icon, int title, int autoCloseDelay,
                                                 InfoDialogCloseListener listener) {
        InfoDialogFragment f = new InfoDialogFragment();
        f.mMessage = message;
        f.mIcon = icon;
        f.mTitle = title;
        f.mAutoCloseDelay = autoCloseDelay;
        f.mListener = listener;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_info, null);
        dialog.getWindow().setContentView(view);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.8f;
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightAnimation;

        // Without an icon, the ImageView keeps whatever the layout defines.
        if (mIcon != -1) {
            ImageView imageViewInfo = (ImageView) view.findViewById(R.id.imageViewInfo);
            imageViewInfo.setImageResource(mIcon);
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        if (mTitle != -1) {
            textViewTitle.setText(mTitle);
        } else {
            textViewTitle.setVisibility(View.GONE);
        }

        // A message id of 0 would throw here, so the text-only factory uses -1 rather than the
        // field default.
        if (mMessage != -1) {
            TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
            textViewMessage.setText(mMessage);
        }
        // Runs after the resource branch, so if both are set the string wins.
        if (mMessageString != null) {
            TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
            textViewMessage.setText(mMessageString);
        }

        if (mAutoCloseDelay != -1) {
            // The Handler binds to the looper of the thread that runs onCreateDialog, so the
            // runnable later runs on that same thread.
            mHandler = new Handler();
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Checks isShowing so that the timer does not cancel a dialog that was already
                    // hidden.
                    if (getDialog().isShowing()) {
                        getDialog().cancel();
                    }
                }
            };
            mHandler.postDelayed(mRunnable, mAutoCloseDelay);
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // The timer goes with the dialog's view, so it never runs once the dialog is gone.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Stops a pending timer so that a dialog cancelled early is not cancelled a second time.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mListener != null) {
            mListener.onClose();
        }

    }

    public interface InfoDialogCloseListener {
        void onClose();
    }
}
