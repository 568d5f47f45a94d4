/*
 * Gson fills both fields by their serialized names. Because body is declared Object, it arrives as
 * generic maps, lists and primitives for the caller to convert.
 */
package com.lorrovia.sdk.android.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of every API call: a header with the result code and a body that callers parse into
 * their own model.
 */
public class Envelope {

    @SerializedName("header")
    private Header header;

    @SerializedName("body")
    private Object body;

    public Header getHeader() {
        return header;
    }

    public Object getBody() {
        return body;
    }
}
