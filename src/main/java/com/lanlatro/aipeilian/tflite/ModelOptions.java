/*
 * Describes where TFLiteLoader may look for a model: a remote download checked by MD5, a bundled
 * asset, or a file on disk. Options that are not set stay null, and the loader treats null as
 * absent. When no asset options are given, the loader falls back to the bundled encrypted default
 * asset.
 */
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

    /**
     * Turned by TFLiteLoader into a DownloadModel, with the model cache directory added.
     */
    static class RemoteOptions {
        OkHttpClient client;
        String baseUrl;
        String downloadUrl;
        String md5;

        public RemoteOptions(OkHttpClient client, String baseUrl, String downloadUrl, String md5, boolean encrypted) {
            this.client = client;
            this.baseUrl = baseUrl;
            this.downloadUrl = downloadUrl;
            this.md5 = md5;
        }
    }

    /**
     * encrypted tells the loader whether to decrypt the asset bytes; the loader forces it to true
     * when the named asset cannot be opened and the default asset is used instead.
     */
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

        public Builder setRemoteOptions(OkHttpClient client, String baseUrl, String downloadUrl, String md5, boolean encrypted) {
            remoteOptions = new RemoteOptions(client, baseUrl, downloadUrl, md5, encrypted);
            return this;
        }

        public Builder setAssetOptions(String fileName, boolean encrypted) {
            assetOptions = new AssetOptions(fileName, encrypted);
            return this;
        }

        /**
         * Each call makes a new ModelOptions that refers to the builder's current option objects;
         * setters make new option objects, so a later set does not change an options object
         * already built.
         */
        public ModelOptions build() {
            ModelOptions loadOptions = new ModelOptions();
            loadOptions.assetOptions = assetOptions;
            loadOptions.localFileOptions = localFileOptions;
            loadOptions.remoteOptions = remoteOptions;
            return loadOptions;
        }
    }
}
