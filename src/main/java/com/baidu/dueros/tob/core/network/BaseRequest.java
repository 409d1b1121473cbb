package com.baidu.dueros.tob.core.network;

/**
 * A request NetworkHelper sends: its address, its JSON body, and how its answer reaches the caller.
 */
public abstract class BaseRequest {
    private final String url;
    private String bodyJson;

    protected BaseRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getBodyJson() {
        return bodyJson;
    }

    public void setBodyJson(String bodyJson) {
        this.bodyJson = bodyJson;
    }

    /** Hands a successful answer's body, decoded by decoder, to the caller (a body that can't be decoded fails). */
    abstract void deliver(int code, String body, NetworkDecoder decoder);

    abstract void fail(int code, Throwable throwable);
}
