package com.lanlatro.aipeilian.tflite;

import okhttp3.OkHttpClient;

/**
 * 模型 的参数
 */
public class ModelOptions {
    private LocalFileOptions localFileOptions;
    private AssetOptions assetOptions;
    private RemoteOptions remoteOptions;


    public AssetOptions getAssetOptions() {
        return assetOptions;
    }

    public LocalFileOptions getLocalFileOptions() {
        return localFileOptions;
    }

    public RemoteOptions getRemoteOptions() {
        return remoteOptions;
    }

    static class RemoteOptions {
        OkHttpClient client;
        String modelName;
        String md5;
        String downloadUrl;

        public RemoteOptions(OkHttpClient client, String remoteName, String md5, String downloadUrl, boolean encrypted) {
            this.client = client;
            this.modelName = remoteName;
            this.md5 = md5;
            this.downloadUrl = downloadUrl;
        }
    }

    static class AssetOptions {
        String name;
        boolean encrypted;

        public AssetOptions(String name, boolean encrypted) {
            this.name = name;
            this.encrypted = encrypted;
        }
    }

    static class LocalFileOptions {
        String path;
        boolean encrypted;
    }


    public static class Builder {
        private AssetOptions assetOptions;
        private LocalFileOptions localFileOptions;
        private RemoteOptions remoteOptions;

        public Builder setRemoteOptions(OkHttpClient client, String remoteName, String md5, String downloadUrl, boolean encrypted) {
            remoteOptions = new RemoteOptions(client, remoteName, md5, downloadUrl, encrypted);
            return this;
        }

        public Builder setAssetOptions(String fileName, boolean encrypted) {
            assetOptions = new AssetOptions(fileName, encrypted);
            return this;
        }

        public ModelOptions build() {
            ModelOptions loadOptions = new ModelOptions();
            loadOptions.assetOptions = assetOptions;
            loadOptions.localFileOptions = localFileOptions;
            loadOptions.remoteOptions = remoteOptions;
            return loadOptions;
        }
    }
}
