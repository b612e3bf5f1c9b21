// Stand-in for the Facebook SDK 3 SessionState (not served by any registry here): the states the
// Session stand-in goes through.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }
}
