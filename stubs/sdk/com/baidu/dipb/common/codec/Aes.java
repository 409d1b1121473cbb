// Stand-in for the provisioning codec SDK's Aes (com.baidu.dipb.common.codec), over JCA AES/CBC with
// PKCS#5 padding.
package com.baidu.dipb.common.codec;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes {
    /** AES-CBC with the key's own length (32 bytes: AES-256). */
    public static final int AES_CBC_256 = 1;

    public static byte[] encrypt(int mode, byte[] value, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(value);
    }

    /** Encrypts with a key shared by ECDH; the IV is the key's last 16 bytes. */
    public static byte[] sharedKeyEncrypt(int mode, byte[] value, byte[] key) throws Exception {
        return encrypt(mode, value, key, Arrays.copyOfRange(key, key.length - 16, key.length));
    }
}
