/*
 * Holds the settings for one model load: an in-memory buffer, its path, a thread count and a
 * thresholds string, set once through create and never changed afterwards.
 */
package com.lanlatro.aipeilian.recorder;

import java.nio.ByteBuffer;

/**
 *  tflite 模型加载配置
 */
public class ModelConfig {
    private ByteBuffer modelBuffer;
    private String modelPath;
    /**
     * -1 is the default here, and RecognizeRecorderHelper also passes -1 when it builds a config.
     */
    private int numThreads = -1;
    private String thresholds;

    private ModelConfig(ByteBuffer modelBuffer, String modelPath, int numThreads, String thresholds) {
        this.modelBuffer = modelBuffer;
        this.modelPath = modelPath;
        this.numThreads = numThreads;
        this.thresholds = thresholds;
    }
    public static ModelConfig create(ByteBuffer modelBuffer, String modelPath, int numThreads,  String thresholds){
        return new ModelConfig(modelBuffer, modelPath, numThreads,  thresholds);
    }
    public ByteBuffer getModelBuffer() {
        return modelBuffer;
    }
    public int getNumThreads() {
        return numThreads;
    }

    /**
     * Leaves out modelBuffer, so a logged config shows only path, thread count and thresholds.
     */
    @Override
    public String toString() {
        return "ModelConfig{" +
                "modelPath='" + modelPath + '\'' +
                ", numThreads=" + numThreads +
                ", thresholds='" + thresholds + '\'' +
                '}';
    }
}
