// Stand-in for the Facebook SDK 3 Request (not served by any registry here): the me-request of the
// Session stand-in. It answers on the main thread with the session's user, or with no user when
// the session is not open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public Session getSession() {
        return session;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = null;
                String error = null;
                if (session != null && session.state.isOpened()) {
                    user = new Me(session.email);
                } else {
                    error = "An active access token must be used to query information about the current user.";
                }
                if (callback != null) {
                    callback.onCompleted(user, new Response(Request.this, user, error));
                }
            }
        });
    }

    /** The answer of the me-request: the user's e-mail. */
    private static class Me implements GraphUser {
        private final Map<String, Object> properties = new HashMap<String, Object>();

        Me(String email) {
            if (email != null) {
                properties.put("email", email);
            }
        }

        @Override
        public Object getProperty(String propertyName) {
            return properties.get(propertyName);
        }

        @Override
        public String toString() {
            return "GraphUser" + properties;
        }
    }
}
