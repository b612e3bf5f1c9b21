// Stand-in for Google Play services' GoogleAuthUtil (not served by any registry here): a sign-in
// stand-in that refuses with GoogleAuthException unless a test has given it a token for the
// account (setTokenForTest).
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Map<String, String> tokens = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        synchronized (tokens) {
            String token = tokens.get(accountName);
            if (token == null) {
                throw new GoogleAuthException("No token for " + accountName);
            }
            return token;
        }
    }

    /** Test hook: getToken answers token for accountName; a null token takes it away again. */
    public static void setTokenForTest(String accountName, String token) {
        synchronized (tokens) {
            if (token == null) {
                tokens.remove(accountName);
            } else {
                tokens.put(accountName, token);
            }
        }
    }
}
