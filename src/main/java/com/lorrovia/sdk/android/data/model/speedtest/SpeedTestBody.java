/*
 * Gson fills the queue from servers and skips header because it is transient, so header stays null
 * until setHeader runs. The getter returns the live LinkedList, so removing servers from it
 * changes this body.
 */
package com.lorrovia.sdk.android.data.model.speedtest;

import com.lorrovia.sdk.android.data.model.Header;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;

/**
 * Servers picked for a connection, in dialing order. The header is attached after parsing.
 */
public class SpeedTestBody {

    @SerializedName("servers")
    private LinkedList<Server> serverQueue;

    private transient Header header;

    public LinkedList<Server> getServerQueue() {
        return serverQueue;
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }
}
