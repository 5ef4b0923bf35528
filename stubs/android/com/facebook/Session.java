package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (sign-in service): opening a
 * session signs in the local test account described in facebook-account.properties (keys id,
 * first_name, last_name, name, picture, access_token), read from the directory named by the system property
 * "stubs.dir", or else from "stubs" relative to the working directory. Without that file the login
 * fails. Callbacks run on the main thread, as with the real SDK.
 */
public class Session {

    public static final String ACCOUNT_FILE = "facebook-account.properties";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;

    private Properties account;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
        if ((activeSession == null || !activeSession.isOpened()) && !allowLoginUI) {
            return null;
        }
        if (activeSession == null || !activeSession.isOpened()) {
            activeSession = new Session();
        }
        final Session session = activeSession;
        Exception error = null;
        if (!session.isOpened()) {
            try {
                session.account = loadAccount();
                session.state = SessionState.OPENED;
            } catch (IOException e) {
                session.state = SessionState.CLOSED_LOGIN_FAILED;
                error = e;
            }
        }
        final Exception exception = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.call(session, session.state, exception);
                }
            }
        });
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    /** The test account's "access_token", or null while the session is not open. */
    public String getAccessToken() {
        return isOpened() ? account.getProperty("access_token") : null;
    }

    /** The stand-in shows no login screen, so no activity result is ever its own. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The signed-in account's properties, or null while the session is not open. */
    Properties getAccount() {
        return isOpened() ? account : null;
    }

    private static Properties loadAccount() throws IOException {
        File file = new File(System.getProperty("stubs.dir", "stubs"), ACCOUNT_FILE);
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        if (properties.getProperty("id") == null) {
            throw new IOException("No account id in " + file);
        }
        return properties;
    }
}
