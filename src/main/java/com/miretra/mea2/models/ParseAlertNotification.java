/*
 * Gson maps the JSON keys "alert", "id" and "push_hash" onto these fields, which are exposed
 * through getters only.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

public class ParseAlertNotification {

    @SerializedName("alert")
    private String alert;

    @SerializedName("id")
    private long id;

    @SerializedName("push_hash")
    private String pushHash;

    public long getId() {
        return id;
    }

    public String getAlert() {
        return alert;
    }


    public String getPushHash() {
        return pushHash;
    }
}
