package com.facebook;

/**
 * Stand-in for com.facebook.Response of the Facebook Android SDK 3.x (sign-in service, see
 * Session): the outcome of a Request; getError() is null when it succeeded.
 */
public class Response {

    private final String error;

    Response(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
