/*
 * Declares the contract for a recorder that reports readiness through OnStartRecordCallBack and
 * hands recorded data to a PracticeListener. setDebug, seek and seekTo have default bodies. An
 * implementation that does not override them ignores the debug flag and returns -1 from both seek
 * methods.
 */
package com.lanlatro.aipeilian.bean;

import android.content.Context;

import com.lanlatro.aipeilian.e.PracticeListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.CountDownLatch;

/**
 *
 * 录音器
 */

public interface IRecorder {

    int STATE_SUCCESS = 1;//准备完成
    int STATE_FAILED = 2;//准备失败
    int STATE_PHONE_USING = 3;//录音设备被占用

    String ERROR_NO_PERMISSION = "no record permission";
    String ERROR_TFLITE_NULL = "tflite is null";
    String ERROR_RECORD_NULL = "audio record is null";
    String ERROR_TFLITE_LOAD_FAILED = "tflite load failed";
    String ERROR_MICROPHONE_USING = "microphone is using";
    String ERROR_PHONE_IN_CALL = "phone in calling";

    /**
     * 销毁
     */
    void destroy();

    /**
     * 设置是否是debug
     */
    default void setDebug(boolean debug){

    }

    /**
     * 设置播放速率
     */
    void setScalePitch(float scale);

    /**
     * 设置回放循环次数
     */
    void setCountDownLatch(CountDownLatch countDownLatch);

    /**
     *播放位置
     */
    long getPosition();

    /**
     * 缓存大小
     */
    long getRecordBufferSize();

    boolean isRecording();

    /**
     * 跳到指定位置播放
     */
    default long seek(long pos){
        // -1 is the default result, so callers must treat a negative return as a seek that was not
        // carried out.
        return -1;
    }

    /**
     * 跳转到指定位置重播
     */
    default long seekTo(long pos){
        return  -1;
    }

    /**
     * 是否在回放
     */
    boolean isInReplay();

    /**
     * 设置弹奏录音监听
     */
    void setAudioBufListener(PracticeListener audioBufListener);

    /**
     * With SOURCE retention the annotation is dropped after compiling, so it marks intent only and
     * no runtime check sees it.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface State {
    }

    /**
     * 开始录音
     */
    void resumeRecord(Context context, OnStartRecordCallBack callBack);

    /**
     * 开始回放录音
     */
    void startRecorder(Context context,String filePath,int enableAec,OnStartRecordCallBack callBack);

    void stopRecorder();


    /**
     * 暂停录音
     */
    void pauseRecord();

    /**
     * 开始播放回调
     */
    @FunctionalInterface
    interface OnStartRecordCallBack {

        /**
         * state is meant to be one of the STATE_ constants; desc is free text.
         */
        void onCallBack(@State int state, String desc);

    }


}
