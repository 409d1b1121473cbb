// Stand-in for the verification SDK's JS call: the parameters a page passed with a method call.
package com.baidu.validation.js;

import java.util.List;

public class JsCall {
    private final List<Object> params;

    public JsCall(List<Object> params) {
        this.params = params;
    }

    public List<Object> getParams() {
        return params;
    }
}
