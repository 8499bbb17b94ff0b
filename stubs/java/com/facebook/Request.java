// Stand-in for Facebook SDK 3.x's Request: the me request answers from the session's account.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mCallback;

    private Request(Session session, GraphUserCallback callback) {
        mSession = session;
        mCallback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /** Answers on the main looper; the user is null unless the session is open. */
    public void executeAsync() {
        // No Graph API call is made, and nothing is returned where SDK 3.x gives a
        // RequestAsyncTask.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = mSession.isOpened() ? mSession.mUser : null;
                mCallback.onCompleted(user, new Response(user));
            }
        });
    }
}
