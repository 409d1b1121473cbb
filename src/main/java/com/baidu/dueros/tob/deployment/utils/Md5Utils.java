/*
 * Builds a request signature from a parameter map and a secret.
 */
package com.baidu.dueros.tob.deployment.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Md5Utils {
    /**
     * Signs request parameters: the lowercase hex MD5 of "k1=v1&k2=v2…" (keys in order) followed by
     * the secret.
     */
    public static String getSign(Map<String, String> params, String secret) {
        StringBuilder text = new StringBuilder();
        // The TreeMap copy sorts keys in String order, so any iteration order of params gives the
        // same sign. For example, {b=2, a=1} with secret s hashes "a=1&b=2s". A null value is
        // appended as "null", and a null key makes the TreeMap throw.
        for (Map.Entry<String, String> param : new TreeMap<>(params).entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(param.getKey()).append('=').append(param.getValue());
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    text.append(secret).toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps each byte's leading zero, giving 32 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
