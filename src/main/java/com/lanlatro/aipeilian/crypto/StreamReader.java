/*
 * Reads a whole stream into one byte array and closes it, taking either a file it opens itself or
 * an InputStream the caller supplies. Each reader can be used once: readAll closes and clears the
 * stream, so a second call returns null.
 */
package com.lanlatro.aipeilian.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StreamReader {
    private InputStream stream;

    /**
     * If the file is missing or cannot be opened, stream stays null and readAll returns null.
     */
    public StreamReader(File file) {
        if (file != null && file.exists()) {
            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    public StreamReader(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Copies in 8192-byte chunks until the end of the stream. An empty stream gives a zero-length
     * array, not null, while an IOException gives null.
     */
    public byte[] readAll() {
        if (stream == null) return null;
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = stream.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether reading succeeds or fails, so the stream is closed and cleared after
            // the first readAll call.
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
