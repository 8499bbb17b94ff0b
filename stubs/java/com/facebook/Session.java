// Stand-in for Facebook SDK 3.x's Session: the login result intent carries the account (EXTRA_* below).
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Session {
    public static final String ACTION_LOGIN = "stub.facebook.LOGIN";
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    public static final String EXTRA_ID = "stub.facebook.id";
    public static final String EXTRA_NAME = "stub.facebook.name";
    public static final String EXTRA_EMAIL = "stub.facebook.email";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private final StatusCallback mCallback;
    private SessionState mState = SessionState.OPENING;
    GraphUser mUser;

    private Session(StatusCallback callback) {
        mCallback = callback;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    /** Starts the login intent for a result with DEFAULT_AUTHORIZE_ACTIVITY_CODE. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
                                            StatusCallback callback) {
        sActiveSession = new Session(callback);
        if (allowLoginUI) {
            // Permissions are ignored and no Facebook login screen runs; only a result with
            // EXTRA_ID opens the session.
            activity.startActivityForResult(new Intent(ACTION_LOGIN), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        }
        return sActiveSession;
    }

    /** Handles the login result once: an intent with EXTRA_ID opens the session, anything else fails it. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || mState != SessionState.OPENING) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_ID) != null) {
            try {
                mUser = new GraphUser(new JSONObject()
                        .put("id", data.getStringExtra(EXTRA_ID))
                        .put("name", data.getStringExtra(EXTRA_NAME))
                        .put("email", data.getStringExtra(EXTRA_EMAIL)));
                mState = SessionState.OPENED;
            } catch (JSONException e) {
                mState = SessionState.CLOSED_LOGIN_FAILED;
            }
        } else {
            mState = SessionState.CLOSED_LOGIN_FAILED;
        }
        if (mCallback != null) {
            // The callback gets a null exception even on failure, where SDK 3.x passes one.
            mCallback.call(this, mState, null);
        }
        return true;
    }

    public final boolean isOpened() {
        return mState == SessionState.OPENED;
    }
}
