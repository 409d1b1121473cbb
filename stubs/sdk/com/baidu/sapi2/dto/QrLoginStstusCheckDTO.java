// Stand-in for the sign-in SDK's QrLoginStstusCheckDTO (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.dto;

public class QrLoginStstusCheckDTO {
    public String channelId;
}
