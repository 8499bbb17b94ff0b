package cr.didi.didi.dialog;

import android.app.DialogFragment;

/**
 * DialogFragment kept across configuration changes, so what its factory stored in fields (resource
 * ids, texts, listeners) survives a rotation, and a caller's reference to it stays the shown one.
 */
public class RetainedDialogFragment extends DialogFragment {

    public RetainedDialogFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // The dialog goes with the old window; its dismissal would otherwise arrive after the
        // dialog is shown again and remove the fragment.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
