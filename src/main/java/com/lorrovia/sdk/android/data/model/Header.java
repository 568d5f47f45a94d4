/*
 * Gson fills code from response_code; a reply without that key leaves it at 0, which callers must
 * not read as success.
 */
package com.lorrovia.sdk.android.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Result code of a reply; 1 means success.
 */
public class Header {

    @SerializedName("response_code")
    private int code;

    @SerializedName("message")
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
