// Stand-in for the verification SDK's verification result: what the page reported, kept as sent.
package com.baidu.validation.result;

import org.json.JSONObject;

public class ValidationResult {
    public JSONObject data;

    public static ValidationResult parseFromJson(JSONObject json) {
        ValidationResult result = new ValidationResult();
        result.data = json;
        return result;
    }
}
