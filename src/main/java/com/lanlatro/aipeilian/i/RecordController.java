/*
 * Lifecycle both recorders implement: prepare, then begin or stop (pause), then stopAndGetFile or
 * onDestroy, plus duration and track queries.
 */
package com.lanlatro.aipeilian.i;

import com.lanlatro.aipeilian.bean.IRecorder;

import java.io.File;

public interface RecordController {
    void beginRecording(IRecorder.OnStartRecordCallBack callBack);
    void stopRecording();
    void onDestroy();
    File stopAndGetFile();
    void prepareRecording(int mode, String path, IRecorder.OnStartRecordCallBack callBack);
    void reset();
    void preload();
    long getDuration(File file);
    String getTrackJson();
}
