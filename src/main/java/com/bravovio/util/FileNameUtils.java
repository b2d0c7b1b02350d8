/*
 * Maps each character one to one, so the result keeps its length; for example "a/b:c" becomes
 * "a_b_c".
 */
package com.bravovio.util;

public class FileNameUtils {
    /**
     * Turns a path or URL part into one file name: every character a file name can't hold
     * (/ \ : * ? " < > | and control characters) becomes '_'.
     */
    public static String toFileName(String path) {
        StringBuilder sb = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Characters below 0x20 are the control characters.
            sb.append(c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }
}
