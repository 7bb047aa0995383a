/*
 * Carries the model bytes, already decrypted when needed, with their source code and path, from
 * the loading steps of TFLiteLoader to the step that copies them into a direct buffer.
 */
package com.lanlatro.aipeilian.tflite;

class ModelData {
    private byte[] data;
    private int type;// 1 为下载文件 2 为缓存文件
    private String path;

    public ModelData(byte[] data, int type, String path) {
        this.data = data;
        this.type = type;
        this.path = path;
    }

    public byte[] getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }
}
