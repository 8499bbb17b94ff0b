/*
 * Shows a message from a string resource above accept and cancel buttons. The message id and an
 * optional listener are stored by newInstance before the dialog is built. Each button first
 * notifies the listener, if there is one, and then cancels the dialog.
 */
package cr.didi.didi.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cr.didi.didi.R;

/**
 * DialogFragment which simply displays a dialog with a confirm and cancel button
 *
 */
public class ConfirmDialogFragment extends RetainedDialogFragment {

    /**
     * A string resource id. It is passed straight to setText, so it must name an existing string
     * or setText throws Resources.NotFoundException.
     */
    private int mMessage;
    /**
     * May be null, in which case both buttons only close the dialog.
     */
    private ConfirmDialogListener mListener;

    public ConfirmDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * @param messageId Resource id of the text to be displayed.
     * @param listener Listener notified when a button is pressed; may be null.
     * @return New instance of this class holding the given message and listener.
     */
    public static ConfirmDialogFragment newInstance(int messageId, ConfirmDialogListener listener) {
        // The values are stored in fields rather than in an arguments bundle, so they exist only
        // on the instance created here.
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        f.mListener = listener;
        f.mMessage = messageId;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_confirm, null);
        dialog.getWindow().setContentView(view);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.8f;
        // A tap outside the dialog cancels it without calling either listener method.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        textViewMessage.setText(mMessage);

        Button buttonAccept = (Button) view.findViewById(R.id.buttonAccept);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // The listener runs before cancel(), so it is notified while the dialog is
                    // still showing.
                    mListener.onAccept();
                }
                getDialog().cancel();
            }
        });

        Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // The cancel button reports onCancel through the listener, which a tap outside
                    // the dialog does not.
                    mListener.onCancel();
                }
                getDialog().cancel();
            }
        });

        return dialog;
    }

    public interface ConfirmDialogListener {
        void onAccept();

        void onCancel();
    }
}
