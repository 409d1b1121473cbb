// Stand-in for the sign-in SDK's GetQrCodeImageDTO (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.dto;

public class GetQrCodeImageDTO {
    public boolean needQrCodeContent;
}
