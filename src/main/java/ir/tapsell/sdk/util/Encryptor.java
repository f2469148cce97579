/*
 * Turns a string into AES ciphertext encoded as single-line Base64, using a key built from a
 * constant; any failure is logged and gives null instead of an exception.
 */
package ir.tapsell.sdk.util;

import android.util.Base64;

import ir.tapsell.sdk.log.ErrorReporter;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts report payloads with AES under the SDK's key and gives Base64 text.
 */
public class Encryptor {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * The constant's UTF-8 bytes form the key; AES accepts only 16, 24 or 32-byte keys, so a
     * constant of another length makes init throw and encrypt return null.
     */
    private static final byte[] KEY = "fc3009c9fe244070".getBytes(StandardCharsets.UTF_8);

    /**
     * Null when the text cannot be encrypted.
     */
    public static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            // A null text throws inside the try, is reported, and gives null.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the output on one line with no trailing newline.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorReporter.report(e);
            return null;
        }
    }
}
