/*
 * Digests a string as the lowercase hex MD5 of its UTF-8 bytes, in the same hex form as
 * FileHasher; RecordPaths uses it to name record paths.
 */
package com.lanlatro.aipeilian.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Digest {

    public static String hash(String text) {
        byte[] bytes;
        try {
            bytes = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            stringBuilder.append(Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1));
        }
        return stringBuilder.toString();
    }
}
