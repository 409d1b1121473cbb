/*
 * Tests of three validation actions that turn a JSON argument into a typed result, and of the
 * action that reports whether a method name is registered. Each action is called directly through
 * interpret with its name and callback fields set by hand. The callback writes results into a
 * shared list, so the tests check both the result object and the callback data.
 */
package com.baidu.validation.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.validation.js.interpreter.ActionLoadExternalWebview;
import com.baidu.validation.js.interpreter.ActionValidationResult;
import com.baidu.validation.js.interpreter.ActionValidationViewSetting;
import com.baidu.validation.js.interpreter.SapiActionCheckMethodSupport;
import com.baidu.validation.result.LoadExternalWebViewResult;
import com.baidu.validation.result.ValidationResult;
import com.baidu.validation.result.ValidationViewSettingResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ValidationActionsTest {
    /**
     * Filled only by the callback, with the name first and then the result, so results arrive as
     * pairs at even and odd indexes.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Sets mName and mInterpreterCallback directly, then wraps the single argument in a JsCall and
     * returns whatever interpret returns.
     */
    private String call(BaseInterpreter action, String name, Object param) {
        action.mName = name;
        action.mInterpreterCallback = (n, result) -> {
            results.add(n);
            results.add(result);
        };
        List<Object> params = new ArrayList<>();
        params.add(param);
        return action.interpret(new JsCall(params));
    }

    @Test
    public void eachActionTurnsAJsonCallIntoItsResult() throws Exception {
        // Loading an external webview returns null and delivers its URL only through the callback.
        assertNull(call(new ActionLoadExternalWebview(), "action_load_external_webview", "{\"url\":\"https://a.example/x\"}"));
        call(new ActionValidationResult(), "action_validation_result", "{\"status\":0}");
        call(new ActionValidationViewSetting(), "action_validation_view_setting", "{\"dark\":true}");

        // Indexes 0, 2 and 4 hold the action names and 1, 3 and 5 hold their results, in the order
        // the calls were made.
        assertEquals("action_load_external_webview", results.get(0));
        assertEquals("https://a.example/x", ((LoadExternalWebViewResult) results.get(1)).url);
        assertEquals("action_validation_result", results.get(2));
        assertEquals(0, ((ValidationResult) results.get(3)).data.getInt("status"));
        assertEquals("action_validation_view_setting", results.get(4));
        assertTrue(((ValidationViewSettingResult) results.get(5)).data.getBoolean("dark"));
    }

    @Test
    public void aCallThatIsNotJsonGivesNoResult() {
        assertNull(call(new ActionLoadExternalWebview(), "a", "not json"));
        assertNull(call(new ActionValidationResult(), "b", "not json"));
        assertNull(call(new ActionValidationViewSetting(), "c", "not json"));
        // Text that is not JSON gives a null return and never reaches the callback.
        assertTrue(results.isEmpty());
    }

    @Test
    public void checkMethodSupportAnswersWhetherAMethodIsRegistered() {
        // "1" means the method name is registered, as action_validation_result is, and "0" means
        // it is not.
        assertEquals("1", call(new SapiActionCheckMethodSupport(), "sapi_action_check_method_support", "action_validation_result"));
        assertEquals("0", call(new SapiActionCheckMethodSupport(), "sapi_action_check_method_support", "unknown_method"));
    }
}
