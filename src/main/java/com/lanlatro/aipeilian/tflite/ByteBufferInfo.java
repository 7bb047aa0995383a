/*
 * Result passed to the loader's callback: the model bytes in a direct ByteBuffer, a numeric source
 * code and the path the bytes came from. Codes 1 to 4 mean downloaded, cache, asset and local
 * file, the labels that describeType uses for logging.
 */
package com.lanlatro.aipeilian.tflite;

import java.nio.ByteBuffer;

public class ByteBufferInfo {

    private ByteBuffer byteBuffer;
    private int type;
    private String path;

    public ByteBufferInfo(ByteBuffer byteBuffer, int type, String path) {
        this.byteBuffer = byteBuffer;
        this.type = type;
        this.path = path;
    }

    /**
     * Turns type into a readable label for toString; any code outside 1 to 4 prints as "unknown
     * type".
     */
    private String describeType() {
        switch (type) {
            case 1:
                return "type " + type + " ByteBuffer from downloaded";
            case 2:
                return "type " + type + "ByteBuffer from cache";
            case 3:
                return "type " + type + "ByteBuffer from asset";
            case 4:
                return "type " + type + "ByteBuffer from local file";
            default:
                return "unknown type";
        }
    }


    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "TFLiteByteBufferInfo{" +
                "byteBuffer=" + byteBuffer +
                ", type=" + describeType() +
                ", path='" + path + '\'' +
                '}';
    }
}
