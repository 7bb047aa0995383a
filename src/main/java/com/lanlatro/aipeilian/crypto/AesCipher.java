/*
 * AES helpers that share one setup: each method builds an "AES/ECB/PKCS7Padding" cipher keyed by
 * the raw bytes of the key string, and returns null instead of throwing when the input or key is
 * empty. decrypt and encrypt turn UTF-8 strings into unwrapped Base64 text and back, while
 * decryptBytes works on raw bytes. Cipher errors, such as a bad key length or bad padding, are
 * thrown to the caller.
 */
package com.lanlatro.aipeilian.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加解密
 */
public class AesCipher {
    /**
     * Reverses encrypt: it Base64-decodes msg, decrypts the bytes and reads the plaintext as
     * UTF-8.
     */
    public static String decrypt(String msg, String key) throws Exception {
        if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(key)) {
            byte[] contentBase64Byte = Base64.decode(msg, Base64.NO_WRAP);
            Cipher decryptCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            // key.getBytes() uses the platform default charset, while the message side always uses
            // UTF-8.
            decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            byte[] content = decryptCipher.doFinal(contentBase64Byte);
            return new String(content, "UTF-8");
        } else {
            return null;
        }
    }

    /**
     * Raw-byte variant for ciphertext that is not Base64 text, such as a model file read from
     * disk; an empty array gives null rather than an exception.
     */
    public static byte[] decryptBytes(byte[] encrypted, String key) throws Exception {
        if (encrypted != null && encrypted.length != 0 && !TextUtils.isEmpty(key)) {
            Cipher decryptCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            return decryptCipher.doFinal(encrypted);
        } else {
            return null;
        }
    }

    public static String encrypt(String msg, String key) throws Exception {
        if (!TextUtils.isEmpty(msg) && !TextUtils.isEmpty(key)) {
            Cipher encryptCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            byte[] content = encryptCipher.doFinal(msg.getBytes(StandardCharsets.UTF_8));
            byte[] contentBase64Byte = Base64.encode(content, Base64.NO_WRAP);
            return new String(contentBase64Byte, "UTF-8");
        } else {
            return null;
        }
    }
}
