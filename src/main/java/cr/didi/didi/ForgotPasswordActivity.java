package cr.didi.didi;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cr.didi.didi.dialog.InfoDialogFragment;
import cr.didi.didi.dialog.ProgressDialogFragment;
import cr.didi.didi.web.RecoverPassword;

/**
 * Asks the server to e-mail a password reset to the given address.
 */
public class ForgotPasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        FragmentManager fm = getFragmentManager();
        String fragmentName = "my_fragment";
        ForgotPasswordFragment forgotPasswordFragment = (ForgotPasswordFragment) fm.findFragmentByTag(fragmentName);
        if (forgotPasswordFragment == null) {
            forgotPasswordFragment = new ForgotPasswordFragment();
            fm.beginTransaction().add(R.id.container, forgotPasswordFragment, fragmentName).commit();
        }
    }

    public static class ForgotPasswordFragment extends Fragment implements RecoverPassword.RecoverPasswordListener {
        private EditText mEditTextEmail;
        private ProgressDialogFragment mProgressDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
            mEditTextEmail = (EditText) view.findViewById(R.id.editTextEmail);
            view.findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateForm()) {
                        mProgressDialog = ProgressDialogFragment.newInstance(R.string.sending);
                        mProgressDialog.show(getFragmentManager(), "ProgressDialogFragment");
                        new RecoverPassword(mEditTextEmail.getText().toString(), ForgotPasswordFragment.this).execute();
                    }
                }
            });
            return view;
        }

        private boolean validateForm() {
            String email = mEditTextEmail.getText().toString();
            if (email.equals("")) {
                showValidationMessage(R.string.error_email_empty);
                return false;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showValidationMessage(R.string.error_email_format);
                return false;
            }
            return true;
        }

        private void showValidationMessage(int stringId) {
            InfoDialogFragment.newInstance(stringId, -1, R.string.error, 4000)
                    .show(getFragmentManager(), "InfoDialogFragment");
        }

        @Override
        public void onRecoverPassword(int errorCode) {
            if (mProgressDialog != null) {
                mProgressDialog.dismissAllowingStateLoss();
            }
            if (getActivity() == null) {
                return;
            }
            if (errorCode == -1) {
                InfoDialogFragment.newInstance(R.string.password_reset_sent, -1, -1, 4000,
                        new InfoDialogFragment.InfoDialogCloseListener() {
                            @Override
                            public void onClose() {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        }).show(getFragmentManager(), "InfoDialogFragment");
            } else {
                showValidationMessage(errorCode);
            }
        }
    }
}
