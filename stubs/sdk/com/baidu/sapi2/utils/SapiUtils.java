// Stand-in for the sign-in SDK's SapiUtils (com.baidu.sapi2, a sign-in service not rebuilt here): the request signature, an MD5 over the
// parameters sorted by name and the product line's sign key.
package com.baidu.sapi2.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SapiUtils {
    /** md5("k1=v1&k2=v2...&sign_key=" + signKey) in lower-case hex, the keys in order; null for no parameters. */
    public static String calculateSig(Map<String, String> params, String signKey) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        text.append("sign_key=").append(signKey);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
