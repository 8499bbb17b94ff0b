// Stand-in for Google sign-in's GoogleSignIn: the account comes as extras of the sign-in result intent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String EXTRA_ID = "stub.google.id";
    public static final String EXTRA_EMAIL = "stub.google.email";
    public static final String EXTRA_DISPLAY_NAME = "stub.google.display_name";
    /** Status code of the ApiException when the result holds no account (sign-in cancelled). */
    public static final int STATUS_CANCELLED = 12501;

    private static GoogleSignInAccount sLastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Only an account read by getSignedInAccountFromIntent in this process, never stored
        // sign-in state.
        return sLastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            // Any result without EXTRA_ID counts as cancelled; no other status code arises.
            return new Task<>(null, new ApiException(STATUS_CANCELLED));
        }
        sLastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME));
        return new Task<>(sLastAccount, null);
    }
}
