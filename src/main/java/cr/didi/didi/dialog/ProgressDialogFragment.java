/*
 * Shows a message from a string resource next to progress content in a dialog that the user cannot
 * close. It has to be dismissed from code.
 */
package cr.didi.didi.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cr.didi.didi.R;

/**
 * DialogFragment which displays a progress dialog with a message.
 * When shown, this dialog can not be cancelled.
 */
public class ProgressDialogFragment extends RetainedDialogFragment {

    /**
     * String resource id passed to setText below; only newInstance sets it.
     */
    private int mMessage;

    public ProgressDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public static ProgressDialogFragment newInstance(int message) {
        ProgressDialogFragment f = new ProgressDialogFragment();
        f.mMessage = message;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_progress, null);
        dialog.getWindow().setContentView(view);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.8f;
        // Set on the fragment rather than on the dialog because DialogFragment copies its own
        // cancelable flag onto the dialog after this method returns. This blocks both the back
        // button and taps outside the dialog.
        setCancelable(false);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightAnimation;
        // The message id must name an existing string, or setText throws
        // Resources.NotFoundException.
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        textViewMessage.setText(mMessage);
        return dialog;
    }
}
