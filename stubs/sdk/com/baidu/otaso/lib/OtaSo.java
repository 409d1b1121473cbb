// Stands in for the native library "otaso" (libotaso.so) behind AESLib's native methods: AES over the
// JCA; the key-less pair uses the key of the SDK's settings (app.config.SdkConfig.aesKey).
package com.baidu.otaso.lib;

import app.config.SdkConfig;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class OtaSo {
    /** AES of data with the MD5 of key (SdkConfig.aesKey when null). */
    static byte[] crypt(boolean encrypt, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] aesKey = MessageDigest.getInstance("MD5").digest(key == null ? SdkConfig.aesKey : key);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
