// Stand-in for the sign-in SDK's GetTplStokenCallback (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.callback;

import com.baidu.sapi2.result.GetTplStokenResult;

public interface GetTplStokenCallback extends SapiCallback<GetTplStokenResult> {
}
