/*
 * Collects an email, a password and its confirmation, checks them locally, then registers the user
 * and, on success, logs in with the same credentials. The activity only hosts a RegisterFragment
 * and hands it an optional prefilled email from the launching intent. Each network step shows a
 * progress dialog held in one shared field, and the matching callback dismisses it. After login
 * succeeds, a success dialog offers four choices, and each one finishes the activity, two of them
 * with an OK result.
 */
package cr.didi.didi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cr.didi.didi.dialog.InfoDialogFragment;
import cr.didi.didi.dialog.ProgressDialogFragment;
import cr.didi.didi.dialog.SuccessRegisterDialogFragment;
import cr.didi.didi.web.LogIn;
import cr.didi.didi.web.RegisterUser;

public class RegisterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        FragmentManager fm = getFragmentManager();

        // Looks up the fragment by tag first because the framework re-attaches an existing one
        // after recreation, and adding another would stack two forms in the container.
        RegisterFragment registerFragment = (RegisterFragment)fm.findFragmentByTag("my_fragment");
        if (registerFragment == null) {
            registerFragment = new RegisterFragment();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.container, registerFragment, "my_fragment");
            fragmentTransaction.commit();
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The commit above runs later, so this value is in place before onCreateView reads it;
            // it is applied again from the same intent on every recreation.
            registerFragment.mEmail = extras.getString("extra_email");
        }
    }

    /**
     * Serves as the listener for both web calls and the success dialog, so their outcomes come
     * back as method calls on this fragment.
     */
    public static class RegisterFragment extends Fragment implements RegisterUser.RegisterUserListener, LogIn.LogInListener,
            SuccessRegisterDialogFragment.SuccessRegisterDialogListener {
        private EditText mEditTextEmail;
        private EditText mEditTextPassword;
        private EditText mEditTextConfirmPassword;
        private ProgressDialogFragment mProgressDialog;
        /**
         * Email handed over by the activity; it is read only when the view is built, and it stays
         * null when the intent does not carry it.
         */
        private String mEmail;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retained, so a registration that ends after a rotation reaches the attached fragment.
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_register, container, false);

            TextView textViewTermsAndConditions = view.findViewById(R.id.textViewTermsAndConditions);
            textViewTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

            mEditTextEmail = view.findViewById(R.id.editTextEmail);

            if (mEmail != null) {
                mEditTextEmail.setText(mEmail);
            }

            mEditTextPassword = view.findViewById(R.id.editTextPassword);
            // The password fields get the default typeface and then an explicit password
            // transformation, so their text is masked but shown in the default font.
            mEditTextPassword.setTypeface(Typeface.DEFAULT);
            mEditTextPassword.setTransformationMethod(new PasswordTransformationMethod());
            mEditTextConfirmPassword = view.findViewById(R.id.editTextConfirmPassword);
            mEditTextConfirmPassword.setTypeface(Typeface.DEFAULT);
            mEditTextConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
            mEditTextConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action submits; returning false leaves the event unconsumed,
                    // so the keyboard's own Done handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (validateForm()) {
                            submitRegistration();
                        }
                    }
                    return false;
                }
            });

            Button buttonRegister = view.findViewById(R.id.buttonRegister);
            buttonRegister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateForm()) {
                        submitRegistration();
                    }
                }
            });

            return view;
        }

        /**
         * Sends the latest location stored by the application along with the credentials; the
         * outcome arrives in onRegisterUser.
         */
        private void submitRegistration() {
            mProgressDialog = ProgressDialogFragment.newInstance(R.string.registering_user);
            mProgressDialog.show(getFragmentManager(), "ProgressDialogFragment");
            Location location = DiDiApplication.getLocation(getActivity());
            new RegisterUser(mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString(), location, this).execute();
        }

        /**
         * Checks run in a fixed order and stop at the first failure, so only one message shows: an
         * empty email reports that it is empty, not that its format is bad. The confirmation is
         * compared only after the password is known to be non-empty.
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
            if (mEditTextPassword.getText().toString().equals("")) {
                showValidationMessage(R.string.error_password_empty);
                return false;
            }
            if (!mEditTextPassword.getText().toString().equals(mEditTextConfirmPassword.getText().toString())) {
                showValidationMessage(R.string.error_password_match);
                return false;
            }
            return true;
        }

        private boolean validateEmail(String email) {
            if (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                return true;
            }
            return false;
        }

        private void showValidationMessage(int id) {
            InfoDialogFragment.newInstance(id, -1, R.string.error, 4000).show(getFragmentManager(), "InfoDialogFragment");
        }

        private void submitLogIn() {
            mProgressDialog = ProgressDialogFragment.newInstance(R.string.logging_in);
            mProgressDialog.show(getFragmentManager(), "ProgressDialogFragment");
            // Reuses the text still in the form, so the fields must keep the values used for
            // registration; the outcome arrives in onLogIn.
            new LogIn(getActivity(), null, mEditTextEmail.getText().toString(), mEditTextPassword.getText().toString(), "", "", this).execute();
        }

        @Override
        public void onRegisterUser(int errorCode) {
            // Dismissal allows state loss because the result can arrive after the activity has
            // saved its state, for example during a rotation.
            if (mProgressDialog != null) mProgressDialog.dismissAllowingStateLoss();

            // -1 means success and chains straight into login with the same credentials; any other
            // code is passed on unchanged as the message id.
            if (errorCode == -1) {
                submitLogIn();
            }
            else {
                showValidationMessage(errorCode);
            }
        }

        @Override
        public void onLogIn(int errorCode, boolean firstTimeLogin) {
            if (mProgressDialog != null) mProgressDialog.dismissAllowingStateLoss();

            if (errorCode == -1) {
                // The dialog receives this fragment, so its four buttons call back into the
                // methods below.
                SuccessRegisterDialogFragment.newInstance(this).show(getFragmentManager(), "success");
            }
            else {
                showValidationMessage(errorCode);
            }
        }

        // SuccessRegisterDialogFragment listener interface

        @Override
        public void onViewDiDi() {
            Intent intent = new Intent();
            // Returns OK with extra_reload set, so the activity that started this one can act on
            // it; onCancel does the same.
            intent.putExtra("extra_reload", true);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }

        @Override
        public void onPersonalize() {
            // Opens the profile screen and finishes this one without setting a result.
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

        @Override
        public void onTaxi() {
            Intent intent = new Intent(getActivity(), TaxiActivity.class);
            startActivity(intent);
            getActivity().finish();
        }

        @Override
        public void onCancel() {
            Intent intent = new Intent();
            intent.putExtra("extra_reload", true);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }
}
