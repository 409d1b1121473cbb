// Stand-in for the sign-in SDK's SapiAccount (com.baidu.sapi2, a sign-in service not rebuilt here): one session of
// an account.
package com.baidu.sapi2;

public class SapiAccount {
    public String uid;
    public String username;
    public String displayname;
    public String bduss;
    public String portrait;

    public String getCompletePortrait() {
        return portrait;
    }
}
