// Stand-in for the sign-in SDK's WebAuthResult (com.baidu.sapi2, a sign-in service not rebuilt here): the outcome of the login page.
package com.baidu.sapi2.shell.result;

import com.baidu.sapi2.result.SapiResult;

public class WebAuthResult extends SapiResult {
}
