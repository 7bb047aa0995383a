/*
 * Computes the MD5 of a file's contents as text, streaming the file in 1024-byte chunks so it is
 * never held in memory whole. It returns null when the path is not a readable regular file or when
 * reading fails.
 */
package com.lanlatro.aipeilian.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class FileHasher {
    public static String md5Hex(File file, int radix) {
        if (!file.isFile() || !file.canRead()) return null;
        MessageDigest messagedigest;
        byte[] buffer = new byte[1024];
        FileInputStream in = null;
        try {
            messagedigest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            int len;
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                messagedigest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        byte[] bytes = messagedigest.digest();
        StringBuffer stringBuffer = new StringBuffer("");
        for (int i = 0; i < bytes.length; i++) {
            // Adding 256 forces an extra leading digit that substring(1) then drops, so every byte
            // keeps its zero padding: with radix 16, byte 0x0a becomes 266, then "10a", then "0a",
            // giving 32 lowercase hex characters in all.
            stringBuffer.append(Integer.toString((bytes[i] & 0xff) + 256, radix).substring(1));
        }
        return stringBuffer.toString();
    }
}
