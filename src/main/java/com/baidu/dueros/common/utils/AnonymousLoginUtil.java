package com.baidu.dueros.common.utils;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * The signed request body of the anonymous login, which gets a BDUSS for a device without a user.
 */
public class AnonymousLoginUtil {

    /** The parameters every anonymous login request carries: the time in seconds and a nonce. */
    public static Map<String, String> generateCommonParams() {
        Map<String, String> params = new TreeMap<>();
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("nonce", ConverterUtils.bytesToHexString(AuthenticationUtils.getRandomBytes(8)));
        return params;
    }

    /**
     * The parameters as JSON with "sign", the SHA-256 hex of "k1=v1&k2=v2…" (keys in order) followed by
     * appKey; null when it can't be made.
     */
    public static String generateRequestBodyJson(Map<String, String> params, String appKey) {
        try {
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
                text.append(text.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
            }
            byte[] sign = MessageDigest.getInstance("SHA-256").digest((text + appKey).getBytes(StandardCharsets.UTF_8));
            return new JSONObject(params).put("sign", ConverterUtils.bytesToHexString(sign)).toString();
        } catch (Exception e) {
            return null;
        }
    }
}
