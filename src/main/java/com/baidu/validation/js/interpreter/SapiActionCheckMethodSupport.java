/*
 * Answers a script's support query by looking the first parameter up in the JsMethodRegistry
 * singleton, replying "1" when a method is found and "0" otherwise.
 */
package com.baidu.validation.js.interpreter;

import com.baidu.validation.js.BaseInterpreter;
import com.baidu.validation.js.JsCall;
import com.baidu.validation.js.JsMethodRegistry;

public class SapiActionCheckMethodSupport extends BaseInterpreter {

    @Override
    public String interpret(JsCall action) {
        // Null input yields null rather than "0".
        if (action == null || action.getParams() == null) {
            return null;
        }

        String method = (String) action.getParams().get(0);
        return JsMethodRegistry.getInstance().getMethod(method) != null ? "1" : "0";
    }
}
