/*
 * Retrofit converter that skips object mapping: fromBody reads a response body fully into a
 * String, whatever type the callback asks for, and toBody sends any object as its text form.
 */
package com.miretra.mea2.services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Hands response bodies to the callbacks as plain text, and sends objects as their text.
 */
public class StringConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            InputStream in = body.in();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies in 4 KB chunks until read returns -1, so bodies of any length, including
                // empty ones, are read whole.
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The charset comes from the Content-Type, e.g. "text/plain; charset=ISO-8859-1"
                // decodes as ISO-8859-1; if none is given, UTF-8 is used.
                return new String(out.toByteArray(), MimeUtil.parseCharset(body.mimeType(), "UTF-8"));
            } finally {
                // The body stream is closed even when reading fails.
                in.close();
            }
        } catch (IOException e) {
            // Read failures reach Retrofit as a ConversionException.
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        // String.valueOf turns a null object into the text "null".
        return new TypedString(String.valueOf(object));
    }
}
