// Stand-in for the sign-in SDK's WebLoginDTO (com.baidu.sapi2, a sign-in service not rebuilt here).
package com.baidu.sapi2.dto;

import java.util.ArrayList;
import java.util.List;

public class WebLoginDTO {
    public String loginType;
    public final List<String> extraParams = new ArrayList<>();
}
