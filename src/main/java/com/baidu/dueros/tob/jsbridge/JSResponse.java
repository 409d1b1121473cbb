package com.baidu.dueros.tob.jsbridge;

/**
 * The answer to a page's call, matched on the page by the callback id the page gave.
 */
public class JSResponse {
    public String responseId;
    public String responseData;
}
