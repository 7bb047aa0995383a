/*
 * Runs a batch of jobs, reporting each output and a final result; release frees executor
 * resources.
 */
package com.lanlatro.aipeilian.recorder.jobs;

import io.reactivex.Scheduler;

public interface JobExecutor<T> {
    void execute(int mode, OutputListener<T> outputListener, ResultCallback<T> callback, Scheduler scheduler, Job<T>... jobs);
    void release();
}
