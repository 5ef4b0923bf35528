package com.facebook;

/**
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x (sign-in service, see
 * Session): the states a stand-in Session goes through.
 */
public enum SessionState {
    CREATED,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
