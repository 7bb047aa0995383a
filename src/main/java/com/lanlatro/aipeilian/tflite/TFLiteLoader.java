/*
 * Loads a TensorFlow Lite model as a direct ByteBuffer from one of several sources and reports the
 * result through Callback on the main thread. With remote options, load looks in the cache
 * directory for a file whose MD5 matches and otherwise downloads one, then decrypts it; any error
 * in that chain falls back to the bundled asset. Without remote options, it reads the local file
 * if one is given, else the asset. Every chain ends by copying the bytes into a native-order
 * direct buffer, and the single instance is created lazily.
 */
package com.lanlatro.aipeilian.tflite;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import com.lanlatro.aipeilian.crypto.AesCipher;
import com.lanlatro.aipeilian.crypto.FileHasher;
import com.lanlatro.aipeilian.crypto.StreamReader;
import com.lanlatro.aipeilian.d.l.DownloadModel;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import app.common.ThrowableUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TFLiteLoader {
    /**
     * Holder idiom: the instance is created the first time getInstance is called, and class
     * loading makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final TFLiteLoader instance = new TFLiteLoader();
    }

    private TFLiteLoader() {

    }

    public static TFLiteLoader getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Bound to the main looper; runOnMainThread posts work through it from other threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Called for each FileInfo that the remote step emits. A non-null FileInfo is always read as a
     * cached file and decrypted, so localFileOptions are used only when FileInfo is null.
     */
    private ObservableSource<ModelData> loadFromOptions(ModelOptions.LocalFileOptions localFileOptions, FileInfo fileInfo) throws Exception {
        if (fileInfo != null) {
            return loadCachedFile(fileInfo);
        } else if (localFileOptions != null) {
            return loadLocalFile(localFileOptions);
        } else {
            return Observable.error(new NullPointerException("file is null or not exists or md5 check failed"));
        }
    }

    /**
     * The throwable is ignored: any failure in the remote chain, such as a failed MD5 check,
     * download or decryption, leads here to an asset load.
     */
    private ObservableSource<ModelData> fallbackToAssets(Context context, ModelOptions.AssetOptions assetOptions, Throwable throwable) throws Exception {
        return loadAssetModel(context, assetOptions);
    }

    /**
     * Turns a null ModelData into an error, so the subscriber's error consumer receives it.
     */
    private ObservableSource<ByteBufferInfo> toByteBuffer(ModelData modelData) throws Exception {
        if (modelData != null) {
            return copyToDirectBuffer(modelData);
        } else {
            return Observable.error(new NullPointerException("buffer is null or length == 0"));
        }
    }

    /**
     * Keeps a cached file whose hex MD5 equals the DownloadModel's file name, with the last match
     * winning, and emits it with code 2. If none matches, it downloads and emits the new file with
     * code 1, but only when that file's MD5 also matches; otherwise the stream errors. The scan
     * and hashing run on the thread that calls this method, because only the returned Observable
     * is moved to an io thread.
     */
    private Observable<FileInfo> loadRemoteModel(DownloadModel downloadInfo) {
        File cacheDir = downloadInfo.getSaveDir();
        File file = null;
        String remoteMd5 = downloadInfo.getFileName();
        if (cacheDir != null && cacheDir.isDirectory()) {
            File[] files = cacheDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                File localFile = files[i];
                boolean valid = localFile.exists() && localFile.canRead();
                if (valid) {
                    String md5 = FileHasher.md5Hex(localFile, 16);
                    if (TextUtils.equals(md5, remoteMd5)) {
                        file = localFile;
                    } else {
                        // Readable files whose hash differs are removed here, so an outdated model
                        // is never picked up later.
                        localFile.delete();
                    }
                }
            }
        }
        if (file != null) {
            Log.d("TFLiteLoader", "local remote model. but cache file exits " + file.getAbsolutePath());
            return Observable.just(new FileInfo(file, 2));
        }

        Log.d("TFLiteLoader", "local remote model. but cache file not exits start download model");
        // Each path that the download emits is checked again; a missing file or a wrong hash
        // becomes an error, which loadRemoteOrLocal turns into an asset fallback.
        return downloadInfo.download().flatMap(path -> {
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                File newCacheFile = new File(path);
                String md5 = FileHasher.md5Hex(newCacheFile, 16);
                if (TextUtils.equals(md5, remoteMd5)) {
                    return Observable.just(new FileInfo(new File(path), 1));
                }
            }
            return Observable.error(new IllegalArgumentException("check md5 failed or file is destory"));
        });
    }

    /**
     * Opens the named asset, or else "small_model.tflite" treated as encrypted whatever the
     * options say. It decrypts the bytes when needed and emits them with code 3 and the asset path
     * actually used. The work runs at once on the calling thread, not at subscription.
     */
    private Observable<ModelData> loadAssetModel(Context context, ModelOptions.AssetOptions assetOptions) {

        // The logged path starts as the fallback asset and is replaced only when the named asset
        // opens.
        String assetPath = "small_model.tflite";
        boolean encrypted = assetOptions.encrypted;
        // 先尝试加载指定的模型文件
        String modelName = assetOptions.name;
        InputStream is = null;
        try {
            is = context.getApplicationContext().getAssets().open(modelName);
            assetPath = modelName;
        } catch (IOException e) {
            try {
                encrypted = true;
                is = context.getApplicationContext().getAssets().open("small_model.tflite");
            } catch (IOException ex) {
                ex.printStackTrace();
                return Observable.error(new RuntimeException("open assets failed"));
            }
        }
        try {
            Log.d("TFLiteLoader", "local asset model. asset path " + assetPath + ", encrypted:" + encrypted);
            byte[] buffer = new StreamReader(is).readAll();
            if (buffer != null) {
                if (encrypted) {
                    byte[] decrypt = decryptModel(buffer);
                    return Observable.just(new ModelData(decrypt, 3, assetPath));
                } else {
                    return Observable.just(new ModelData(buffer, 3, assetPath));
                }
            } else {
                return Observable.error(new NullPointerException("assets file is null size is zero"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Observable.error(new RuntimeException(e.getMessage()));
        } finally {
            // readAll has already closed the stream; a second close has no effect under the
            // Closeable contract.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Always decrypts, whatever the file's code, so files coming through the remote flow must be
     * encrypted. A decryption failure becomes a RuntimeException that keeps only the message.
     */
    private Observable<ModelData> loadCachedFile(FileInfo fileInfo) {
        if (fileInfo == null || fileInfo.getFile() == null || (fileInfo.getFile() != null && !fileInfo.getFile().exists())) {
            return Observable.error(new NullPointerException("fileInfo or fileInfo file is null"));
        }
        // readAll gives null when the file cannot be opened or read. An empty file instead gives a
        // zero-length array: decryptBytes turns that into null data, and copyToDirectBuffer
        // rejects it.
        byte[] buffer = new StreamReader(fileInfo.getFile()).readAll();
        if (buffer != null) {
            try {
                byte[] decrypt = decryptModel(buffer);
                return Observable.just(new ModelData(decrypt, fileInfo.getType(), fileInfo.getFile().getAbsolutePath()));
            } catch (Exception e) {
                e.printStackTrace();
                return Observable.error(new RuntimeException(e.getMessage()));
            }
        } else {
            return Observable.error(new NullPointerException(fileInfo.getFile().getAbsolutePath() + " size is zero"));
        }
    }

    /**
     * subscribeOn moves the subscription, including the download, onto an io thread. concatMap
     * then loads each FileInfo in order, and onErrorResumeNext replaces any error with the asset
     * source.
     */
    private Observable<ModelData> loadRemoteOrLocal(
            Context context, DownloadModel downloadModel,
            ModelOptions.LocalFileOptions localFileOptions, ModelOptions.AssetOptions assetOptions) {
        return loadRemoteModel(downloadModel)
                .subscribeOn(Schedulers.io())
                .concatMap(fileInfo -> loadFromOptions(localFileOptions, fileInfo))
                .onErrorResumeNext((Throwable throwable) -> fallbackToAssets(context, assetOptions, throwable));
    }

    /**
     * Reads a model from a filesystem path, decrypting it only when encrypted is set, and emits it
     * with code 4. A blank path, a missing file or a read failure becomes an error that is not
     * recovered here.
     */
    private Observable<ModelData> loadLocalFile(ModelOptions.LocalFileOptions localFileOptions) {
        if (localFileOptions == null || TextUtils.isEmpty(localFileOptions.path)) {
            return Observable.error(new NullPointerException("localFileOptions or filePath is empty"));
        }
        File modelFile = new File(localFileOptions.path);
        if (!modelFile.exists()) {
            return Observable.error(new NullPointerException(localFileOptions.path + " is null"));
        }
        byte[] buffer = new StreamReader(modelFile).readAll();
        if (buffer == null) {
            return Observable.error(new NullPointerException(modelFile.getAbsolutePath() + " size is zero"));
        } else {
            if (localFileOptions.encrypted) {
                try {
                    byte[] decrypt = decryptModel(buffer);
                    return Observable.just(new ModelData(decrypt, 4, modelFile.getAbsolutePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return Observable.error(new RuntimeException(e.getMessage()));
                }
            } else {
                return Observable.just(new ModelData(buffer, 4, modelFile.getAbsolutePath()));
            }
        }

    }

    /**
     * Used when there is no DownloadModel: it reads the local file when options are given,
     * otherwise the asset, with no fallback between the two.
     */
    private Observable<ModelData> loadModel(
            Context context,
            ModelOptions.LocalFileOptions localFileOptions, ModelOptions.AssetOptions assetOptions) {
        if (localFileOptions != null) {
            return loadLocalFile(localFileOptions);
        } else {
            return loadAssetModel(context, assetOptions);
        }
    }

    /**
     * Returns the "lite" subfolder of the app cache directory, creating it if needed, or null when
     * it cannot be created.
     */
    private File getModelDir(Context context) {
        File cacheDir = new File(context.getCacheDir(), "lite");
        if (!cacheDir.exists()) {
            boolean mkdir = cacheDir.mkdirs();
            if (!mkdir) return null;
        }
        return cacheDir;
    }

    /**
     * A null result here makes load skip the remote chain entirely.
     */
    private DownloadModel createRemoteInfo(Context context, ModelOptions.RemoteOptions remoteOptions) {
        File cacheDir = getModelDir(context);
        if (cacheDir == null) {
            Log.e("TFLiteLoader", "getDir: mkdir failed ");
            return null;
        }
        return new DownloadModel(remoteOptions.baseUrl, remoteOptions.downloadUrl, cacheDir, remoteOptions.md5, 2, remoteOptions.client);
    }

    /**
     * Copies the bytes into off-heap memory in native byte order. After put, the position equals
     * the capacity: for 1000 bytes, both are 1000, and nothing here rewinds or flips the buffer.
     */
    private Observable<ByteBufferInfo> copyToDirectBuffer(ModelData modelData) {
        if (modelData == null || modelData.getData() == null || modelData.getData().length <= 0) {
            return Observable.error(new NullPointerException("data is null or length == 0"));
        }
        ByteBuffer directByteBuffer = ByteBuffer.allocateDirect(modelData.getData().length);
        directByteBuffer.order(ByteOrder.nativeOrder());
        directByteBuffer.put(modelData.getData());
        return Observable.just(new ByteBufferInfo(directByteBuffer, modelData.getType(), modelData.getPath()));
    }

    /**
     * AesCipher.decryptBytes gives null, not an exception, for a null or empty buffer.
     */
    private byte[] decryptModel(byte[] buffer) throws Exception {
        return AesCipher.decryptBytes(buffer, getDecryptionKey());
    }

    /**
     * Single source of the key used for all model decryption.
     */
    private String getDecryptionKey() {
        return "AES_KEY_16_BYTES";
    }

    /**
     * Runs r at once when already on the main thread; otherwise posts it, so it runs later.
     */
    private final void runOnMainThread(Runnable r) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(r);
        } else {
            r.run();
        }
    }

    /**
     * With a null context it reports an error and stops. Otherwise it picks the remote or local
     * chain, converts each ModelData to a ByteBufferInfo and delivers the outcome on the main
     * thread. A null callback still runs the load, but results are only logged.
     */
    public void load(Context context, Lifecycle owner, ModelOptions loadOptions, Callback callback) {
        if (context == null) {
            if (callback != null) {
                callback.onError("options or context is null");
            }
            return;
        }
        ModelOptions.RemoteOptions remoteOptions = null;
        ModelOptions.AssetOptions assetOptions = null;
        if (loadOptions != null) {
            remoteOptions = loadOptions.getRemoteOptions();
            assetOptions = loadOptions.getAssetOptions();
        }
        // Ensures every chain has an asset to use, defaulting to the bundled encrypted model.
        if (assetOptions == null) {
            assetOptions = new ModelOptions.AssetOptions("small_model.tflite", true);
        }
        DownloadModel remoteInfo = null;
        if (remoteOptions != null) {
            remoteInfo = createRemoteInfo(context, remoteOptions);
        }
        Observable<ModelData> modelSource;
        ModelOptions.LocalFileOptions localFileOptions = loadOptions != null ? loadOptions.getLocalFileOptions() : null;
        // A remote source exists only when remote options were set and the cache directory could
        // be created.
        if (remoteInfo != null) {
            modelSource = loadRemoteOrLocal(context, remoteInfo, localFileOptions, assetOptions);
        } else {
            // loadModel reads and decrypts the file here, on the calling thread; only the later
            // buffer copy runs on io.
            modelSource = loadModel(context, localFileOptions, assetOptions);
        }

        Consumer<ByteBufferInfo> byteBufferOnSuccess = (byteBufferInfo) -> {
            Log.i("TFLiteLoader", "onLoadSuccess: " + (byteBufferInfo != null ? byteBufferInfo.toString() : " byteBuffer is null"));
            if (callback != null) {
                callback.onSuccess(byteBufferInfo);
            }
        };
        Consumer<Throwable> byteBufferOnError = (throwable) -> {
            // Reports the message of the root cause, not of the wrapping exception.
            Log.e("TFLiteLoader", "on error: " + ThrowableUtils.getRootCauseMessage(throwable));
            if (callback != null) {
                callback.onError(ThrowableUtils.getRootCauseMessage(throwable));
            }
        };
        // With a lifecycle, the subscription is made on the main thread and disposed at
        // ON_DESTROY, so callbacks stop after that. Without one, the subscription is not tied to
        // any lifecycle.
        if (owner != null) {
            // 订阅需在主线程进行，并在生命周期 ON_DESTROY 时自动解除
            runOnMainThread(() -> {
                modelSource.concatMap(modelData -> {
                    return toByteBuffer(modelData);
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner,
                        Lifecycle.Event.ON_DESTROY))).subscribe(byteBufferOnSuccess, byteBufferOnError);
            });
        } else {
            modelSource.concatMap(modelData -> {
                return toByteBuffer(modelData);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(byteBufferOnSuccess, byteBufferOnError);
        }

    }

    /**
     * Both methods are called on the main thread, except onError for a null context, which runs at
     * once on the caller's thread.
     */
    public interface Callback {
        void onSuccess(ByteBufferInfo info);

        void onError(String message);
    }

}
