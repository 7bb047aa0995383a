/*
 * Records audio for on-device recognition and relays the engine's events to a RecordView.
 * prepareRecording first gets a model through an RxPreLoader, which it creates on first use unless
 * preload already did. Once the model is loaded, startWithModel builds a RecordConfig and
 * RecognizeRecorderHelper starts the engine with this object as listener. Events go straight to
 * the view while it is non-null, and after onDestroy clears it they are dropped. The stored mode
 * decides whether stopAndGetFile notifies the view.
 */
package com.lanlatro.aipeilian.i;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.lanlatro.aipeilian.tflite.ByteBufferInfo;
import com.lanlatro.aipeilian.tflite.TFLiteLoader;
import com.lanlatro.aipeilian.bean.CentralCInfoBean;
import com.lanlatro.aipeilian.bean.IRecorder;
import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.h.FeatureFlags;
import com.lanlatro.aipeilian.recorder.ModelConfig;
import com.lanlatro.aipeilian.recorder.RecognizeRecorderHelper;
import com.lanlatro.aipeilian.recorder.RecordManager;
import com.lanlatro.aipeilian.recorder.RxPreLoader;
import com.lanlatro.aipeilian.recorder.SpecXEventDispatcher;
import com.lanlatro.aipeilian.recorder.SpecXListener;

import app.common.AppLogger.DebugLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class SpecRecorder implements RecordController, SpecXListener {

	private RxPreLoader<ByteBufferInfo> preloader;
	private RecordView view;
	private final RecordManager recorderEngine;
	private final Context appContext;
	/**
	 * The page type the constructor gets, later passed to the config as its mode.
	 */
	private final int sessionType;
	/**
	 * Set by prepareRecording and read by stopAndGetFile.
	 */
	private int mode;

	public SpecRecorder(Context context, RecordView view, int sessionType, CentralCInfoBean bean) {
		appContext = context.getApplicationContext();
		this.view = view;
		this.sessionType = sessionType;
		recorderEngine = RecordManager.getInstance(context);
		// Pitch scaling is applied only when the bean's centre-C switch is 1 and the device runs
		// API 23 or later.
		if (bean != null && bean.getCenterCSwitch() == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			recorderEngine.setScalePitch(bean.getFreqOffsetScale());
		}
	}

	/**
	 * Wraps loadModel so the model load runs once per preloader and its result can be handed to
	 * subscribers.
	 */
	private void loadPreloader() {
		preloader = RxPreLoader.of(Observable.create(emitter -> loadModel(emitter)));
	}

	/**
	 * Emits the loaded ByteBufferInfo and then completes; a load error becomes an
	 * IllegalArgumentException carrying the message.
	 */
	private void loadModel(ObservableEmitter<ByteBufferInfo> emitter) throws Exception {
		RecognizeRecorderHelper.loadModels(appContext, view.getLifecycle(), new TFLiteLoader.Callback() {
			@Override
			public void onError(String message) {
				emitter.onError(new IllegalArgumentException(message));
			}
			@Override
			public void onSuccess(ByteBufferInfo model) {
				emitter.onNext(model);
				emitter.onComplete();
			}
		});
	}

	/**
	 * The source is 1 when the OTG flag is on and 0 otherwise; the recorder type, file path and
	 * mode come from the arguments and sessionType, and a copy of the config is handed
	 * over.
	 */
	private void startWithModel(int mode, String path, IRecorder.OnStartRecordCallBack callback, ByteBufferInfo model) throws Exception {
		RecordManager.RecordConfig cfg = new RecordManager.RecordConfig();
		cfg.setSource(FeatureFlags.isMidiOtgEnabled(appContext) ? 1 : 0);
		cfg.setRecorderType(mode);
		cfg.setFilePath(path);
		cfg.setMode(sessionType);
		cfg.setTag(null);
		RecognizeRecorderHelper.handleModelLoaded(appContext, recorderEngine, cfg.copy(), this, callback, model);
	}

	@Override
	public void beginRecording(IRecorder.OnStartRecordCallBack callBack) {
		if (this.recorderEngine != null) {
			this.recorderEngine.resumeRecord(callBack);
		}
	}

	@Override
	public void stopRecording() {
		if (this.recorderEngine != null) {
			this.recorderEngine.pauseRecord();
		}
	}

	/**
	 * The silence state is shown as the paused state.
	 */
	@Override
	public void onSilenceChanged(boolean isSilent) {
		if (this.view != null) {
			this.view.setRecordingPaused(isSilent);
		}
	}

	@Override
	public void onBufferReady(short[] data, int samples) {

	}

	@Override
	public void onStateChanged(int state) {
		if (view != null) {
			this.view.setProgress(state);
		}
	}

	@Override
	public void onPositionChanged(long position) {
		if (view != null) {
			view.onTick(position);
		}
	}

	@Override
	public void onSpectrum(long value, float[][] value1, long value2, long value3, long value4, long value5) {
		if (this.view != null) {
			this.view.onSpectrum(value, value1, value2, value3, value4, value5);
		}
	}

	@Override
	public void onSeekRange(long startFrame, long endFrame) {
		if (view != null) {
			view.onTimeUpdate(startFrame, endFrame);
		}
	}

	@Override
	public void onEvents(List<SpecXEvent> events) {
		DebugLogger.getInstance().d("onSpecXData: " +events);
		if (view != null) {
			this.view.onSpecData(events);
		}
	}

	/**
	 * The engine's start is passed to the view as onFinish.
	 */
	@Override
	public void onStarted() {
		if (this.view != null) {
			this.view.onFinish();
		}
	}

	@Override
	public void onStats(long value, long value1, long value2, long value3, long value4) {
		if (view != null) {
			view.onAudioStats(value,value1,value2,value3,value4);
		}
	}

	@Override
	public void onStatus(int code, String message) {
		// Status codes go to SpecXEventDispatcher instead of directly to the view.
		SpecXEventDispatcher.onFail(this, code, message);
	}


	@Override
	public void onFileSaved(File path) {
		if (view != null) {
			view.onFileSaved(path);
		}
	}

	/**
	 * Reads the duration metadata in milliseconds; any failure, such as a missing file or missing
	 * metadata, leaves it at 0. The retriever and the stream are always released.
	 */
	@Override
	public long getDuration(File file) {
		long duration = 0L;
		FileInputStream stream = null;
		MediaMetadataRetriever retriever = null;
		try {
			stream = new FileInputStream(file);
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(stream.getFD());
			duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (retriever != null) {
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		return duration;
	}

	@Override
	public String getTrackJson() {
		return null;
	}

	@Override
	public void onResultReady(int inferenceMs, long frameOrOffset, ModelConfig payload) {}

	@Override
	public void onError(String message) {
		if (this.view != null) {
			this.view.onError(message);
		}
	}
	@Override
	public void onDestroy() {
		if (this.recorderEngine != null) {
			this.recorderEngine.stopRecord();
			this.recorderEngine.release();
		}

		this.view = null;
	}

	@Override
	public File stopAndGetFile() {
		// The view is notified only when the last prepareRecording used a non-zero mode.
		if (this.view != null && mode != 0) {
			this.view.onFinish();
		}
		if (recorderEngine != null) {
			File recordedFile = this.recorderEngine.stopRecord();
			if (recordedFile != null) {
				return recordedFile;
			}
		}
		return null;
	}

	@Override
	public void prepareRecording(int mode, String path, IRecorder.OnStartRecordCallBack callBack) {
		if (preloader == null) {
			loadPreloader();
		}

		this.mode = mode;
		preloader.subscribe(model -> startWithModel(mode, path, callBack, model), (error) -> {
			if (callBack != null) {
				callBack.onCallBack(2, "tflite is null");
			}
		});
	}

	@Override
	public void preload() {
		loadPreloader();
	}
	@Override
	public void reset() {
		if (recorderEngine != null) {
			recorderEngine.stopRecord();
			recorderEngine.release();
		}
	}





}
