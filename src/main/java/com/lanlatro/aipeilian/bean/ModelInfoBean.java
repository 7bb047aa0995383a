/*
 * Pairs a model URL with its version string; both are null until set, and nothing here compares
 * versions or checks the URL.
 */
package com.lanlatro.aipeilian.bean;

public class ModelInfoBean {
    private String modelUrl;
    private String modelVersion;

    public String getModelUrl() {
        return this.modelUrl;
    }

    public String getModelVersion() {
        return this.modelVersion;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }
}
