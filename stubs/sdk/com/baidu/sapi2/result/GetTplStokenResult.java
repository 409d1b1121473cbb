// Stand-in for the sign-in SDK's GetTplStokenResult (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.result;

import java.util.Map;

public class GetTplStokenResult extends SapiResult {
    /** On failure, what failed. */
    public String failureType;
    /** On success, one stoken for each product line (tpl) asked for. */
    public Map<String, String> tplStokenMap;
}
