// Stand-in for the Facebook SDK 3 Session (not served by any registry here): a sign-in stand-in
// without login screens. Opening a session ends in CLOSED_LOGIN_FAILED unless a test has given it
// a user (setUserForTest); then the session opens with that user's access token. Callbacks arrive
// on the main thread, as the SDK delivers them.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static String testToken;
    private static String testEmail;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    SessionState state = SessionState.CREATED;
    private String accessToken;
    /** The e-mail the me-request answers with. */
    String email;

    private Session() {
    }

    /**
     * Test hook: sessions opened from now on open with this access token, and their me-request
     * answers with this e-mail. A null token makes logins fail again.
     */
    public static synchronized void setUserForTest(String token, String email) {
        testToken = token;
        testEmail = email;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Makes a new active session and opens it. Without login UI only a cached token could open
     * it, and the stand-in caches none, so it returns null then.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI,
            List<String> permissions, StatusCallback callback) {
        if (!allowLoginUI) {
            return null;
        }
        Session session = new Session();
        activeSession = session;
        if (callback != null) {
            session.addCallback(callback);
        }
        session.setState(SessionState.OPENING, null);
        String token;
        String email;
        synchronized (Session.class) {
            token = testToken;
            email = testEmail;
        }
        if (token != null) {
            session.accessToken = token;
            session.email = email;
            session.setState(SessionState.OPENED, null);
        } else {
            session.setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed."));
        }
        return session;
    }

    /** The stand-in starts no login activity, so no result is its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        email = null;
        setState(SessionState.CLOSED, null);
    }

    public void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** Sets the state and posts it to the callbacks registered now. */
    private void setState(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> current;
        synchronized (callbacks) {
            current = new ArrayList<StatusCallback>(callbacks);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : current) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "{Session state:" + state + "}";
    }
}
