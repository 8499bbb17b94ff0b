// Stand-in for Google sign-in's GoogleSignInClient.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    /** Action of the sign-in intent; no screen answers it, the result intent carries GoogleSignIn.EXTRA_* instead. */
    public static final String ACTION_SIGN_IN = "stub.google.SIGN_IN";

    GoogleSignInClient() {
    }

    /**
     * Options given to getClient never reach this intent.
     */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
