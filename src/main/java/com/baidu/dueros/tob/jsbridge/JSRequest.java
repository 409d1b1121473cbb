package com.baidu.dueros.tob.jsbridge;

/**
 * A message to the page: a handler call, with the callback id the page answers through response.
 */
public class JSRequest {
    public String data;
    public String callbackId;
    public String handlerName;
}
