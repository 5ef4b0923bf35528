package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.Properties;

/**
 * Stand-in for com.facebook.Request of the Facebook Android SDK 3.x (sign-in service, see
 * Session): the "me" request answers with the session's test account.
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /**
     * Unlike the Facebook SDK, which fetches the user from the Graph API, this stub answers from
     * the session's local test account without any network call.
     */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        final Properties account = session == null ? null : session.getAccount();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null) {
                    callback.onCompleted(null, new Response("Session is not open"));
                } else {
                    callback.onCompleted(new AccountUser(account), new Response(null));
                }
            }
        });
    }

    private static class AccountUser implements GraphUser {
        private final Properties account;

        AccountUser(Properties account) {
            this.account = account;
        }

        @Override
        public String getId() {
            return account.getProperty("id");
        }

        @Override
        public String getName() {
            return account.getProperty("name");
        }

        @Override
        public String getFirstName() {
            return account.getProperty("first_name");
        }

        @Override
        public String getLastName() {
            return account.getProperty("last_name");
        }

        @Override
        public Object getProperty(String propertyName) {
            return account.getProperty(propertyName);
        }
    }
}
