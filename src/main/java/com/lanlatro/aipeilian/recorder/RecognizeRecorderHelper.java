/*
 * Loads the recognition model and then starts recording with it. loadModels asks a
 * ModelUpdatePresenter to check for a new model. Whether that check succeeds or fails, a
 * ModelOptions is built and passed to TFLiteLoader, which reports back through the caller's
 * callback. When model bytes are available, handleModelLoaded wraps them in a single ModelConfig
 * and starts the RecordManager. When no model is configured, it reports the error through both the
 * listener and the callback.
 */
package com.lanlatro.aipeilian.recorder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import com.lanlatro.aipeilian.bean.IRecorder;
import com.lanlatro.aipeilian.bean.ModelInfoBean;
import com.lanlatro.aipeilian.config.EnvConfig;
import com.lanlatro.aipeilian.h.FeatureFlags;
import com.lanlatro.aipeilian.tflite.ByteBufferInfo;
import com.lanlatro.aipeilian.tflite.ModelOptions;
import com.lanlatro.aipeilian.tflite.TFLiteLoader;
import com.lanlatro.aipeilian.practice.http.RetrofitClient;
import com.lanlatro.aipeilian.f.ModelUpdateListener;
import com.lanlatro.aipeilian.f.ModelUpdatePresenter;

public class RecognizeRecorderHelper {
    public static void loadModels(Context context, Lifecycle owner, TFLiteLoader.Callback callback){
        // The device tag from FeatureFlags becomes the asset path for the bundled model.
        String deviceTag = FeatureFlags.getDeviceTag(context);
        loadModelsAtPath(context, owner, callback, deviceTag);
    }

    private static void loadModelsAtPath(Context context, Lifecycle owner, TFLiteLoader.Callback callback, String path) {
        downloadAndInit(context, owner, callback, path);
    }

    private static void downloadAndInit(Context context, Lifecycle owner, TFLiteLoader.Callback callback, String path) {
        new ModelUpdatePresenter(context, owner, new ModelUpdateListener() {
            @Override
            public void onModelReady(ModelInfoBean bean) {
                ModelOptions.Builder builder = new ModelOptions.Builder();
                // Remote options are added only when recording is allowed, using the shared OkHttp
                // client, the base URL, and the model URL and version from the update check. Asset
                // options follow when a path is given, so both sources may be configured.
                if (FeatureFlags.isRecordingAllowed(context)) {
                    builder.setRemoteOptions(RetrofitClient.getOkHttpClient(), EnvConfig.baseUrl,
                            bean.getModelUrl(), bean.getModelVersion(), true);
                }
                if (!TextUtils.isEmpty(path)) {
                    builder.setAssetOptions(path, false);
                }
                TFLiteLoader.getInstance().load(context, owner, builder.build(), callback);
            }

            @Override
            public void onModelError(String msg) {
                // On error only the asset path is configured; with an empty device tag, the
                // options are built with neither source set.
                ModelOptions.Builder builder = new ModelOptions.Builder();
                if (!TextUtils.isEmpty(path)) {
                    builder.setAssetOptions(path, false);
                }
                TFLiteLoader.getInstance().load(context, owner, builder.build(), callback);
            }
        }).checkNewModel();
    }

    public static void handleModelLoaded(Context context, RecordManager manager, RecordManager.RecordConfig config
            , SpecXListener listener, IRecorder.OnStartRecordCallBack callBack, ByteBufferInfo info) {
        if (shouldSkipLoad(context, manager, config, listener, callBack)) {
            return;
        }
        // A non-null info replaces any effects already in config with one ModelConfig that uses
        // the default thread count -1 and empty thresholds.
        if (info != null) {
            //只有一个单模型
            config.setEffects(new ModelConfig[]{
                    ModelConfig.create(
                            info.getByteBuffer()
                            , info.getPath()
                            , -1
                            ,  "")
            });
        }
        // With a null info, recording still starts if config already carried effects; otherwise
        // both listener and callback get the failure, the callback with code 2.
        if (config.getEffects() != null && config.getEffects().length > 0) {
            Log.d("RecognizeRecorder","onLoadSuccess: "  + config.toString());
            manager.startRecordWithConfig(
                    config,
                    listener,
                    callBack
            );
        } else {
            if (listener != null) {
                listener.onError("onLoadSuccess but TFLiteByteBufferInfo is null ???");
            }
            if (callBack != null) {
                callBack.onCallBack(2, "tflite is null");
            }
            Log.e("RecognizeRecorder","onLoadSuccess but TFLiteByteBufferInfo is null ???");
        }
    }

    private static boolean shouldSkipLoad(Context context, RecordManager manager, RecordManager.RecordConfig config
            , SpecXListener listener, IRecorder.OnStartRecordCallBack callBack) {
        // Returns false for every input, so handleModelLoaded always proceeds.
        return false;
    }
}
