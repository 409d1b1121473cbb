// Stand-in for the verification SDK's result of the page's "load an external web page" call: the page's address.
package com.baidu.validation.result;

import org.json.JSONObject;

public class LoadExternalWebViewResult {
    public String url;

    public static LoadExternalWebViewResult parseFromJson(JSONObject json) {
        LoadExternalWebViewResult result = new LoadExternalWebViewResult();
        result.url = json.optString("url");
        return result;
    }
}
