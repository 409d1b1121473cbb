// Stand-in for the verification SDK's view settings sent by the page, kept as sent.
package com.baidu.validation.result;

import org.json.JSONObject;

public class ValidationViewSettingResult {
    public JSONObject data;

    public static ValidationViewSettingResult parseFromJson(JSONObject json) {
        ValidationViewSettingResult result = new ValidationViewSettingResult();
        result.data = json;
        return result;
    }
}
