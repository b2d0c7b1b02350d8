/*
 * Two static helpers build request values from the same constant and a time stamp supplied by the
 * caller. sign appends a hex HMAC to the base64 data, and encrypt derives a new AES key for each
 * time stamp. Both wrap any failure in IllegalStateException, so callers deal with no checked
 * exceptions.
 */
package com.bravovio.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request encodings shared with the server, keyed with SECRET and a time stamp ts:
 * - sign(raw, ts) = base64(raw) + "." + hex(HMAC-SHA256(SECRET, raw + ts)): the data stays readable,
 *   the signature proves who sent it and when.
 * - encrypt(text, ts) = base64(AES/ECB/PKCS5Padding(text)) with the key = the first 16 bytes of
 *   SHA-256(SECRET + ts).
 * base64 is the standard alphabet without line breaks; text is UTF-8.
 */
public class SecurityUtils {
    private static final String SECRET = "comic-app-secret";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String sign(String raw, long ts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(UTF8), "HmacSHA256"));
            // The time stamp is appended as decimal text; for example raw "/a" with ts 1000 signs
            // the bytes of "/a1000".
            byte[] signature = mac.doFinal((raw + ts).getBytes(UTF8));
            return base64(raw.getBytes(UTF8)) + "." + hex(signature);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String text, long ts) {
        try {
            // SHA-256 gives 32 bytes; copyOf keeps the first 16, which makes an AES-128 key.
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest((SECRET + ts).getBytes(UTF8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return base64(cipher.doFinal(text.getBytes(UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0..255, so -1 prints as ff; each byte gives two
            // lowercase digits, 64 digits for a SHA-256 result.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
