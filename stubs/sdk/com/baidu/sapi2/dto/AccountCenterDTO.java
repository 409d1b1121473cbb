// Stand-in for the sign-in SDK's AccountCenterDTO (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.dto;

public class AccountCenterDTO {
    public static final String REFER_ACCOUNT_CENTER = "account_center";
    public String refer;
    public String bduss;
}
