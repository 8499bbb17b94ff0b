/*
 * Lets the logged-in user view and edit their profile, and log out. The activity hosts one
 * retained fragment and hands it the stored user id each time the activity is created; it also
 * reports start and stop to the Countly analytics instance. The fragment shows a progress dialog
 * and requests the user once, in onCreate. onUserLoaded then fills the form. Saving goes through a
 * confirm dialog, validateForm and modifyUser, and onModifyUser closes the screen on success or
 * shows the returned message. Logging out clears the stored session values and returns a result
 * asking the caller to reload.
 */
package cr.didi.didi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import cr.didi.didi.dialog.ConfirmDialogFragment;
import cr.didi.didi.dialog.DatePickerDialogFragment;
import cr.didi.didi.dialog.InfoDialogFragment;
import cr.didi.didi.dialog.ProgressDialogFragment;
import cr.didi.didi.model.User;
import cr.didi.didi.util.Prefs;
import cr.didi.didi.util.ly.count.android.api.Countly;
import cr.didi.didi.web.GetUser;
import cr.didi.didi.web.ModifyUser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.TimeZone;

public class ProfileActivity extends Activity {

    private ProfileFragment mProfileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        FragmentManager fm = getFragmentManager();
        String fragmentName = "my_fragment";
        mProfileFragment = (ProfileFragment) fm.findFragmentByTag(fragmentName);
        if (mProfileFragment == null) {
            mProfileFragment = new ProfileFragment();
            fm.beginTransaction().add(R.id.container, mProfileFragment, fragmentName).commit();
        }
        // This runs on every activity creation, including when the retained fragment is reused, so
        // the fragment always holds the currently stored id. On first creation the add is
        // committed asynchronously, and the fragment's own onCreate reads the same preference.
        mProfileFragment.mUserId = Prefs.getString(this, "login_user_id", "");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Countly's onStart and onStop are paired with the activity's own start and stop. In
        // onStop, Countly is told before the superclass call.
        Countly.sharedInstance().onStart();
    }

    @Override
    public void onStop() {
        Countly.sharedInstance().onStop();
        super.onStop();
    }

    public static class ProfileFragment extends Fragment implements GetUser.OnUserLoadedListener, ModifyUser.ModifyUserListener {
        private RadioButton mRadioButtonMale;
        private RadioButton mRadioButtonFemale;
        private EditText mEditTextName;
        private EditText mEditTextEmail;
        private EditText mEditTextPassword;
        private EditText mEditTextConfirmPassword;
        private EditText mEditTextPhoneNumber;
        private EditText mEditTextBirthday;
        private ProgressDialogFragment mProgressDialog;
        /**
         * The id is sent in the query as "oid" followed by this value, both when loading and when
         * saving.
         */
        private String mUserId;
        private View mRootView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Because the instance is retained, onCreate, and with it the progress dialog and the
            // user request, runs once per fragment and not again on rotation.
            setRetainInstance(true);
            mUserId = Prefs.getString(getActivity(), "login_user_id", "");
            mProgressDialog = ProgressDialogFragment.newInstance(R.string.loading);
            mProgressDialog.show(getFragmentManager(), "progress");
            loadData();

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mRootView = inflater.inflate(R.layout.fragment_profile, container, false);
            mEditTextName = (EditText) mRootView.findViewById(R.id.editTextName);
            mEditTextEmail = (EditText) mRootView.findViewById(R.id.editTextEmail);
            mEditTextPassword = (EditText) mRootView.findViewById(R.id.editTextPassword);
            // Setting the default typeface keeps the field from switching to the monospace font
            // Android gives password input. The transformation method still masks the characters.
            mEditTextPassword.setTypeface(Typeface.DEFAULT);
            mEditTextPassword.setTransformationMethod(new PasswordTransformationMethod());
            mEditTextConfirmPassword = (EditText) mRootView.findViewById(R.id.editTextConfirmPassword);
            mEditTextConfirmPassword.setTypeface(Typeface.DEFAULT);
            mEditTextConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
            mEditTextPhoneNumber = (EditText) mRootView.findViewById(R.id.editTextPhoneNumber);
            mEditTextBirthday = (EditText) mRootView.findViewById(R.id.editTextBirthday);
            mRadioButtonMale = (RadioButton) mRootView.findViewById(R.id.radioMale);
            mRadioButtonFemale = (RadioButton) mRootView.findViewById(R.id.radioFemale);

            mRootView.findViewById(R.id.buttonLogOut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialogFragment.newInstance(R.string.confirm_log_out, new ConfirmDialogFragment.ConfirmDialogListener() {
                        @Override
                        public void onAccept() {
                            Countly.sharedInstance().recordEvent("TapLogOut", 1);
                            // Blanking the cookie, the user id and the taxi request id ends the
                            // session for every screen that reads these preferences. The result
                            // extra tells the caller to reload.
                            Prefs.setString(getActivity(), "login_cookie", "");
                            Prefs.setString(getActivity(), "login_user_id", "");
                            Prefs.setString(getActivity(), "taxi_request_id", "");
                            Intent intent = new Intent();
                            intent.putExtra("extra_reload", true);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();

                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show(getActivity().getFragmentManager(), "dialog");
                }
            });

            mRootView.findViewById(R.id.buttonSubmit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialogFragment.newInstance(R.string.confirm_save_changes, new ConfirmDialogFragment.ConfirmDialogListener() {
                        @Override
                        public void onAccept() {
                            // Validation runs only after the user confirms. A failed check shows
                            // its message and sends no request.
                            if (validateForm()) {
                                modifyUser();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).show(getActivity().getFragmentManager(), "dialog");
                }
            });

            View.OnClickListener buttonBirthdayListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String date = mEditTextBirthday.getText().toString();
                    int year;
                    int month;
                    int day;
                    // An empty birthday opens the picker on today's date in the default time zone.
                    if (date.equals("")) {//set current day date in datepicker
                        Calendar c = Calendar.getInstance(TimeZone.getDefault());
                        year = c.get(Calendar.YEAR);
                        month = c.get(Calendar.MONTH);
                        day = c.get(Calendar.DATE);
                    } else {//show date in edittext in datepicker
                        // text is day/month/year
                        String[] dates = date.split("/");
                        // The text is parsed by position. For example, "5/3/1990" gives day 5,
                        // month index 2 and year 1990, because the picker counts months from 0.
                        day = Integer.parseInt(dates[0]);
                        month = Integer.parseInt(dates[1]) - 1;
                        year = Integer.parseInt(dates[2]);
                    }

                    DatePickerDialogFragment datePicker = new DatePickerDialogFragment(getActivity(),
                            new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int yearPicker, int monthPicker,
                                                      int dayOfMonth) {
                                    //show date picked in edittext
                                    String year = String.valueOf(yearPicker);
                                    // The picker's zero-based month is shifted back for display.
                                    // For example, index 2 becomes "3", so the field reads
                                    // "5/3/1990".
                                    String month = String.valueOf(monthPicker + 1);
                                    String day = String.valueOf(dayOfMonth);
                                    mEditTextBirthday.setText(day + "/" + month + "/" + year);
                                }
                            }, year, month, day);

                    datePicker.setPermanentTitle(getString(R.string.birthday));
                    // The dialog itself is passed as the click handler for its positive button,
                    // labelled with the accept string.
                    datePicker.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept), datePicker);
                    datePicker.show();
                }
            };
            // Tapping either the text field or the separate button opens the same picker.
            mEditTextBirthday.setOnClickListener(buttonBirthdayListener);
            mRootView.findViewById(R.id.buttonBirthday).setOnClickListener(buttonBirthdayListener);

            return mRootView;
        }

        private void modifyUser() {
            // This new dialog replaces the one in the field, and onModifyUser dismisses it.
            mProgressDialog = ProgressDialogFragment.newInstance(R.string.updating_user);
            mProgressDialog.show(getFragmentManager(), "ProgressDialogFragment");
            // Any state other than male being checked, including neither option being checked,
            // sends "F".
            String gender = mRadioButtonMale.isChecked() ? "M" : "F";
            String birthday = mEditTextBirthday.getText().toString();
            // The field holds the display form day/month/year. User.getServerBirthday converts it
            // to what the server expects before sending.
            birthday = User.getServerBirthday(birthday);
            Location location = DiDiApplication.getLocation(getActivity());
            try {
                // The query joins the id and the coordinates. For example, id 42 at latitude 10.5,
                // longitude -84.2 gives "id=oid42&location=10.5,-84.2".
                URI userURI = new URI(
                        "http",
                        "www.api.example:26544",
                        "/user",
                        "id=oid" + mUserId + "&location=" + location.getLatitude() + "," + location.getLongitude(),
                        null);

                Prefs.log("ProfileActivity", userURI.toASCIIString());
                // All form fields are sent as typed. This includes the password, which can be
                // empty, because validateForm only checks that it matches the confirmation.
                new ModifyUser(
                        Prefs.getString(getActivity(), "login_cookie", ""),
                        userURI.toASCIIString(),
                        mEditTextName.getText().toString(),
                        mEditTextEmail.getText().toString(),
                        mEditTextPassword.getText().toString(),
                        birthday,
                        gender,
                        mEditTextPhoneNumber.getText().toString(),
                        this)
                        .execute();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        private boolean validateEmail(String email) {
            // TextUtils.isEmpty is true for both null and zero-length text, so only non-empty text
            // reaches the pattern match.
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        private void showValidationMessage(int message) {
            InfoDialogFragment.newInstance(message, -1, R.string.error, 4000).show(getFragmentManager(), "InfoDialogFragment");
        }

        /**
         * The checks run in order and stop at the first failure. An empty email gets its own
         * message before the format check, and the password check runs only once the email passes.
         */
        private boolean validateForm() {

            if (mEditTextEmail.getText().toString().equals("")) {
                showValidationMessage(R.string.error_email_empty);
                return false;
            }

            if (!validateEmail(mEditTextEmail.getText().toString())) {
                showValidationMessage(R.string.error_email_format);
                return false;
            }

            if (!mEditTextPassword.getText().toString().equals(mEditTextConfirmPassword.getText().toString())) {
                showValidationMessage(R.string.error_password_match);
                return false;
            }
            return true;
        }

        /**
         * As on the other screens, a missing location closes the activity before any request is
         * sent, so the progress dialog shown in onCreate is never dismissed here.
         */
        private void loadData() {
            final Activity activity = getActivity();
            Location location = DiDiApplication.getLocation(activity);
            if (location == null) {
                activity.finish();
                return;
            }
            try {
                URI userURI = new URI(
                        "http",
                        "www.api.example:26544",
                        "/user",
                        "id=oid" + mUserId + "&location=" + location.getLatitude() + "," + location.getLongitude(),
                        null);

                Prefs.log("ProfileActivity", userURI.toASCIIString());
                new GetUser(
                        userURI.toASCIIString(),
                        Prefs.getString(activity, "login_cookie", ""),
                        this)
                        .execute();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        public void onUserLoaded(User user) {
            if (mProgressDialog != null) {
                mProgressDialog.dismissAllowingStateLoss();
            }
            // An error or an expired session gives no user, and the form stays empty.
            if (user == null) return;
            // Every field is overwritten from the loaded user. The birthday comes in display form,
            // the same day/month/year text the picker reads back.
            mEditTextName.setText(user.getName());
            mEditTextEmail.setText(user.getEmail());
            mEditTextPhoneNumber.setText(user.getPhoneNumber());
            mEditTextBirthday.setText(user.getDisplayBirthDay());
            // Both radio buttons are set explicitly, so exactly one ends up checked whatever the
            // form showed before.
            mRadioButtonMale.setChecked(user.isMale());
            mRadioButtonFemale.setChecked(!user.isMale());
        }

        @Override
        public void onModifyUser(int error) {
            if (mProgressDialog != null) {
                mProgressDialog.dismissAllowingStateLoss();
            }
            // -1 means the save succeeded and the screen closes. Any other value is treated as a
            // string resource id and shown in the error dialog.
            if (error == -1) {
                getActivity().finish();
            } else {
                showValidationMessage(error);
            }
        }
    }
}
