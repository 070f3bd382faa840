/*
 * Encrypts and decrypts strings with AES-GCM. The key is the SHA-256 of the key string, so a key
 * string of any length gives a 256-bit AES key. The Base64 output starts with a fresh 12-byte IV,
 * which decrypt splits off again before checking the 128-bit tag.
 */
package utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM keyed by the SHA-256 of the key string; the text is Base64 of the random IV followed by
 * the cipher text.
 */
public class EncryptUtils {

    private static final int IV_LENGTH = 12;

    public static String encrypt(String value, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Example: 5 bytes of text give 5 + 16 tag bytes from GCM, so out is 12 + 21 = 33 bytes,
        // with the IV first.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String value, String key) throws Exception {
        byte[] in = Base64.getDecoder().decode(value);
        byte[] iv = Arrays.copyOf(in, IV_LENGTH);
        // A wrong key or altered text fails the tag check and throws, rather than returning wrong
        // text.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag; GCM must not reuse an IV under one key, so encrypt draws a new random IV
        // on every call.
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
