// Stand-in for the sign-in SDK's AccountCenterResult (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.result;

public class AccountCenterResult extends SapiResult {
    public boolean isAccountDestory;
}
