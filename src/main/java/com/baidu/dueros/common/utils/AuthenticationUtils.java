/*
 * AES-CBC with PKCS5 padding for message bodies: encryption returns Base64 text and decryption
 * takes it back. Also makes random bytes and a one-byte additive checksum.
 */
package com.baidu.dueros.common.utils;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC of message bodies (as Base64 text), random bytes and the frame checksum.
 */
public class AuthenticationUtils {
    private static final String AES_MODE = "AES/CBC/PKCS5Padding";

    public static String aesEncrypt(byte[] value, byte[] iv, byte[] key) throws Exception {
        // Padding makes the ciphertext a multiple of 16 bytes, so a 20-byte value encrypts to 32
        // bytes, or 44 Base64 characters.
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, iv, key).doFinal(value));
    }

    public static byte[] aesDecrypt(String value, byte[] iv, byte[] key) throws Exception {
        // Throws when the text isn't Base64, or when the key, IV or padding don't match.
        return cipher(Cipher.DECRYPT_MODE, iv, key).doFinal(Base64.getDecoder().decode(value));
    }

    private static Cipher cipher(int mode, byte[] iv, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        // The key must be 16, 24 or 32 bytes and the IV 16 bytes, or init throws.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    public static byte[] getRandomBytes(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /** The low byte of the sum of bytes[offset, offset + length). */
    public static byte calcChecksum(byte[] bytes, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++) {
            // Adds signed bytes, yet the low byte equals that of the unsigned sum: 0xFF and 0x02
            // give -1 + 2 = 1.
            sum += bytes[i];
        }
        return (byte) sum;
    }
}
