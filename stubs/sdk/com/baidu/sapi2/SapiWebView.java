// Stand-in for the sign-in SDK's login web view (com.baidu.sapi2, a sign-in service not rebuilt here): only the
// login option the app passes.
package com.baidu.sapi2;

public class SapiWebView {
    public static final String EXTRA_SUPPORT_OVERSEAS_PHONE_NUMBER = "supportOverseasPhoneNumber";
}
