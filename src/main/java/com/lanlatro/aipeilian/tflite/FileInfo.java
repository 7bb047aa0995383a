/*
 * Pairs a model file on disk with the source code TFLiteLoader gives it: 1 for a file it has just
 * downloaded and 2 for a cached file whose MD5 already matched. The code is later copied into
 * ModelData and ByteBufferInfo.
 */
package com.lanlatro.aipeilian.tflite;

import java.io.File;

public class FileInfo {
    private File file;
    private int type;// 1 为下载文件 2 为缓存文件

    public FileInfo(File file, int type) {
        this.file = file;
        this.type = type;
    }

    /**
     * Same code-to-label mapping as ByteBufferInfo, used only by toString.
     */
    private String describeType() {
        switch (type) {
            case 1:
                return "type " + type + "ByteBuffer from downloaded";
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

    public File getFile() {
        return file;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "TFLiteFileInfo{" +
                "file=" + file +
                ", type=" + describeType() +
                '}';
    }
}
