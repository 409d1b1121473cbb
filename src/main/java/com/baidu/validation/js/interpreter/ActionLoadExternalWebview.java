/*
 * Parses the first call parameter as JSON into a LoadExternalWebViewResult and reports it through
 * the inherited callback under this interpreter's name; every path returns null.
 */
package com.baidu.validation.js.interpreter;

import com.baidu.validation.js.BaseInterpreter;
import com.baidu.validation.js.JsCall;
import com.baidu.validation.result.LoadExternalWebViewResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionLoadExternalWebview extends BaseInterpreter {
    @Override
    public String interpret(JsCall action) {
        if (action == null || action.getParams() == null) {
            return null;
        }
        
        String json = (String) action.getParams().get(0);
        
        try {
            JSONObject jsonObject = new JSONObject(json);
            LoadExternalWebViewResult result = LoadExternalWebViewResult.parseFromJson(jsonObject);
            // Runs only when parsing succeeds; a JSONException skips the callback without any
            // trace.
            mInterpreterCallback.onResult(mName, result);
        } catch (JSONException e) {
            // Do Nothing
        }

        return null;
    }
}
