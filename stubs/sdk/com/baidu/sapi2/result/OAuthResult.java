// Stand-in for the sign-in SDK's OAuthResult (com.baidu.sapi2, a sign-in service not rebuilt here): the tokens issued to a device (the client id).
package com.baidu.sapi2.result;

public class OAuthResult extends SapiResult {
    public String accessToken;
    public String refreshToken;
    public String sessionSecret;
    public String sessionKey;
    public String scope;
    public int expiresIn;
}
