// Stand-in for the sign-in SDK's GetQrCodeImageResult (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.result;

public class GetQrCodeImageResult extends SapiResult {
    /** What the QR code holds: the address the phone app opens to confirm the login. */
    public String contentUrl;
    public String channelId;
}
