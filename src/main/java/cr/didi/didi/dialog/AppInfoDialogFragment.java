/*
 * Shows a fixed app-information layout in a floating dialog. The dialog is title-less, sized to
 * its content and dims the screen behind it. A tap outside the dialog dismisses it.
 */
package cr.didi.didi.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cr.didi.didi.R;

/**
 * Dialog Fragment which displays information about the app.
 *
 */
public class AppInfoDialogFragment extends DialogFragment {

    public AppInfoDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Theme_Translucent leaves the window without an opaque background, so only the inflated
        // layout is visible; the WRAP_CONTENT sizes below shrink the window to that layout.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.dialog_app_info, null);
        dialog.getWindow().setContentView(view);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The 0.8 dim level only takes effect because FLAG_DIM_BEHIND is added below.
        params.dimAmount = 0.8f;
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().windowAnimations = R.style.BottomAnimation;
        return dialog;
    }
}
