/*
 * Follows the same flow as the other JSON interpreters for view settings: the first parameter is
 * parsed into a ValidationViewSettingResult and delivered to the inherited callback, and null is
 * always returned.
 */
package com.baidu.validation.js.interpreter;

import com.baidu.validation.js.BaseInterpreter;
import com.baidu.validation.js.JsCall;
import com.baidu.validation.result.ValidationViewSettingResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionValidationViewSetting extends BaseInterpreter {

    @Override
    public String interpret(JsCall action) {
        // A null call or parameter list ends early without invoking the callback.
        if (action == null || action.getParams() == null) {
            return null;
        }
        String json = (String) action.getParams().get(0);
        try {
            JSONObject jsonObject = new JSONObject(json);
            ValidationViewSettingResult result = ValidationViewSettingResult.parseFromJson(jsonObject);
            mInterpreterCallback.onResult(mName, result);
        } catch (JSONException e) {
            // Do Nothing
        }
        return null;
    }
}
