// Stand-in for the verification SDK's JS-action base: the action registered under mName turns a call from the
// page into its reply and hands what it parsed to mInterpreterCallback.
package com.baidu.validation.js;

public abstract class BaseInterpreter {
    protected String mName;
    protected InterpreterCallback mInterpreterCallback;

    public abstract String interpret(JsCall call);

    public interface InterpreterCallback {
        void onResult(String name, Object result);
    }
}
