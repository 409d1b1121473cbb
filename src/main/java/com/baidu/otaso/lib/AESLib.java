/*
 * Wraps OtaSo.crypt for strings, passing true to encrypt and false to decrypt. Encrypt turns the
 * string's bytes in the platform default charset into Base64 without line breaks, and decrypt
 * reverses that. The keyed variants pass the caller's key, while the plain ones pass null.
 */
package com.baidu.otaso.lib;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

public class AESLib {

    // OtaSo holds the native 'otaso' library's methods.
    static {
        Log.d("saturn_ota", "ota-so-1.0.4");
    }

    /**
     * Any exception, such as malformed Base64, is caught and returns "", the same as for empty
     * input.
     */
    public static String decrypt(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        try {
            byte[] bytes = Base64.decode(str, Base64.NO_WRAP);
            return new String(nativeDecrypt(bytes));
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike decrypt, no exception is caught here, so failures reach the caller.
     */
    public static String encrypt(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return Base64.encodeToString(nativeEncrypt(str.getBytes()), Base64.NO_WRAP);
    }

    public static String decryptByKey(String str, byte[] key) {
        // A null or empty key short-circuits to "" without calling the native side.
        if (TextUtils.isEmpty(str) || key == null || key.length == 0) {
            return "";
        }
        try {
            byte[] bytes = Base64.decode(str, Base64.NO_WRAP);
            return new String(nativeDecryptByKey(bytes, key));
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String encryptByKey(String str, byte[] key) {
        if (TextUtils.isEmpty(str) || key == null || key.length == 0) {
            return "";
        }
        return Base64.encodeToString(nativeEncryptByKey(str.getBytes(), key), Base64.NO_WRAP);
    }

    public static byte[] nativeDecryptByKey(byte[] data, byte[] key) {
        return OtaSo.crypt(false, data, key);
    }
    public static byte[] nativeEncryptByKey(byte[] data, byte[] key) {
        return OtaSo.crypt(true, data, key);
    }

    public static byte[] nativeDecrypt(byte[] data) {
        return OtaSo.crypt(false, data, null);
    }
    public static byte[] nativeEncrypt(byte[] data) {
        return OtaSo.crypt(true, data, null);
    }

}
