package com.facebook.model;

/**
 * Stand-in for com.facebook.model.GraphUser of the Facebook Android SDK 3.x (sign-in service, see
 * com.facebook.Session): the signed-in test account.
 */
public interface GraphUser {

    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    /** A property of the account by its Graph API name, e.g. "picture"; null when absent. */
    Object getProperty(String propertyName);
}
