package cr.didi.didi.dialog;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Overrides {@link DatePickerDialog} to allow setting a permanent title.
 * Calls to {@link DatePickerDialog#setTitle(CharSequence)} are ignored.
 *
 */
public class DatePickerDialogFragment extends DatePickerDialog {

    private CharSequence mTitle;

    public DatePickerDialogFragment(Context context, OnDateSetListener callBack,
            int year, int monthOfYear, int dayOfMonth) {
        super(context, callBack, year, monthOfYear, dayOfMonth);
    }

    /**
     * Goes through the superclass directly, because the override below discards every other title
     * change.
     */
    public void setPermanentTitle(CharSequence title) {
        mTitle = title;
        super.setTitle(mTitle);
    }

    /**
     * Discarded so that no other caller can replace the permanent title.
     */
    @Override
    public void setTitle(CharSequence title) {
        // Ignore
    }
}
