/*
 * Passes saved files one at a time to a SpecXListener on its own looper thread. startWorker must
 * run before enqueueFile, because it creates the queue and the handler; enqueueFile ignores files
 * while the queue is null. Each enqueue posts message 1, which removes the oldest file and calls
 * onFileSaved on the worker thread. stopWorker posts message 2, which hands the files still queued
 * to the uploader, clears the queue, drops the uploader and quits the looper.
 */
package com.lanlatro.aipeilian.recorder.writer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lanlatro.aipeilian.recorder.SpecXListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UploadQueueThread extends HandlerThread {
    private UploadHandler handler;
    /**
     * Synchronized because recorder threads add while the worker removes.
     */
    private List<File> fileQueue ;
    private SpecXListener uploader;

    public UploadQueueThread(String name) {
        super(name);
    }

    private static class UploadHandler extends Handler {
        private UploadQueueThread owner;

        public UploadHandler(Looper looper,UploadQueueThread owner) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                owner.uploadNext();
            }else if (msg.what == 2){
                while (owner.uploader != null){
                    if (owner.fileQueue == null){
                        break;
                    }
                    if (owner.fileQueue.size() > 0){
                        // Handed on here: this loop holds the worker thread that would upload them.
                        owner.uploadNext();
                        continue;
                    }
                    break;
                }
                // The queue is empty by now unless no uploader is set, so removing the pending
                // message-1 posts and the clear below drop only files nobody could take.
                removeCallbacksAndMessages(null);
                owner.fileQueue.clear();
                owner.fileQueue = null;
                owner.uploader = null;
                getLooper().quit();
            }
        }
    }

    private void uploadNext() {
        if (uploader != null){
            if (fileQueue != null && fileQueue.size() > 0){
                // Takes the oldest file first. It does nothing when no uploader is set.
                uploader.onFileSaved(fileQueue.remove(0));
            }
        }
    }

    public void enqueueFile(File file)
    {
        // Read once, as message 2 may null the field on the worker thread meanwhile.
        List<File> queue = fileQueue;
        if (queue != null){
            queue.add(file);
            handler.sendEmptyMessage(1);
        }
    }

    public void setUploader(SpecXListener uploader) {
        this.uploader = uploader;
    }

    public void startWorker(){
        start();
        fileQueue = Collections.synchronizedList(new ArrayList<File>());
        // getLooper() is called after start(), because it waits until the looper exists.
        handler = new UploadHandler(getLooper(),this);
    }

    public void stopWorker(){
        handler.sendEmptyMessage(2);
    }
}
