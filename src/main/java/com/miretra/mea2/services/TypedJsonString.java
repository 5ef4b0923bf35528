package com.miretra.mea2.services;

import retrofit.mime.TypedString;

/**
 * A JSON text sent as a request body.
 */
public class TypedJsonString extends TypedString {

    public TypedJsonString(String body) {
        super(body);
    }

    @Override
    public String mimeType() {
        return "application/json; charset=UTF-8";
    }
}
