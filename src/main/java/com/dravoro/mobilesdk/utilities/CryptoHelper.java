package com.dravoro.mobilesdk.utilities;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short codes (offer codes, gift card numbers) put into QR codes.
 * The AES-256 key is the SHA-256 digest of the key string. Output: Base64(IV + ciphertext),
 * AES/CBC/PKCS5Padding with a random 16-byte IV.
 */
public class CryptoHelper {

    private final String key;

    public CryptoHelper(String key) {
        this.key = key;
    }

    // returns null when there is nothing to encrypt or encryption fails
    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        try {
            // SHA-256 always yields 32 bytes, so a key string of any length becomes an AES-256
            // key. A null key throws here and ends in the null return.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            // A fresh IV on every call makes the same code encrypt to different text each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The first 16 bytes are the IV and the rest is ciphertext. A 5-byte code pads to 16
            // bytes, making 32 bytes, or 44 Base64 characters.
            byte[] output = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
            // NO_WRAP keeps line breaks out of the text put into the QR code.
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception e) {
            CCUtils.logClientException(null, "Encryption Error in -> " + getClass().getSimpleName(), e);
            return null;
        }
    }
}
