// Stand-in for the verification SDK's JS method registry: the page's method names and the actions that answer them.
package com.baidu.validation.js;

import com.baidu.validation.js.interpreter.ActionLoadExternalWebview;
import com.baidu.validation.js.interpreter.ActionValidationResult;
import com.baidu.validation.js.interpreter.ActionValidationViewSetting;
import com.baidu.validation.js.interpreter.SapiActionCheckMethodSupport;

import java.util.HashMap;
import java.util.Map;

public class JsMethodRegistry {
    private static final JsMethodRegistry instance = new JsMethodRegistry();
    private final Map<String, Class<? extends BaseInterpreter>> methods = new HashMap<>();

    private JsMethodRegistry() {
        methods.put("action_load_external_webview", ActionLoadExternalWebview.class);
        methods.put("action_validation_result", ActionValidationResult.class);
        methods.put("action_validation_view_setting", ActionValidationViewSetting.class);
        methods.put("sapi_action_check_method_support", SapiActionCheckMethodSupport.class);
    }

    public static JsMethodRegistry getInstance() {
        return instance;
    }

    /** The action class for a method name, or null when the page names a method that is not here. */
    public Class<? extends BaseInterpreter> getMethod(String name) {
        return methods.get(name);
    }
}
