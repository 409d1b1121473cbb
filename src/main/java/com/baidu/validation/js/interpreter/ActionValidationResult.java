/*
 * Reads the first call parameter as a JSON string, builds a ValidationResult from it and passes
 * that to the inherited callback with this interpreter's name, always returning null.
 */
package com.baidu.validation.js.interpreter;

import com.baidu.validation.js.BaseInterpreter;
import com.baidu.validation.js.JsCall;
import com.baidu.validation.result.ValidationResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionValidationResult extends BaseInterpreter {

    @Override
    public String interpret(JsCall action) {
        if (action == null || action.getParams() == null) {
            return null;
        }
        
        // The cast throws ClassCastException if the parameter is not a String.
        String json = (String) action.getParams().get(0);
        
        try {
            JSONObject jsonObject = new JSONObject(json);
            ValidationResult result = ValidationResult.parseFromJson(jsonObject);
            mInterpreterCallback.onResult(mName, result);
        } catch (JSONException e) {
            // Do nothing
        }
        return null;
    }
}
