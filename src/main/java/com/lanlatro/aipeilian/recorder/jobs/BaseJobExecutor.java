/*
 * Implements the run loop shared by the job executors. execute resets the collected results and
 * timers, then runs the jobs in order on the calling thread when there is one job or mode is 1,
 * and otherwise hands them to the subclass's dispatch. After either path, notifyDone reports the
 * accumulated job time, the wall-clock milliseconds since execute began and the results list that
 * subclasses also append to.
 */
package com.lanlatro.aipeilian.recorder.jobs;

import app.common.ThrowableUtils;

import io.reactivex.Scheduler;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

abstract class BaseJobExecutor<T> implements JobExecutor<T> {
    private long startTime;
    /**
     * Parallel jobs add to it from their own threads while the callback may read it.
     */
    protected final List<T> results = new CopyOnWriteArrayList<>();
    /**
     * Summed over jobs in sequential mode; the parallel subclasses use recordMaxTime to keep the
     * longest job instead.
     */
    private AtomicLong accumulatedTime = new AtomicLong();

    protected BaseJobExecutor() {
    }


    protected void notifyDone(ResultCallback<T> resultCallback) {
        long endTime = System.nanoTime();
        // Converts nanoseconds to milliseconds; 2,500,000 ns gives 2 ms.
        long costTime = (endTime - startTime) / 1000000;
        if (resultCallback != null) {
            resultCallback.onResult(accumulatedTime.get(), costTime, results);
        }
    }

    protected void onError(Throwable e) {
        JobLog.error("execute onError " + ThrowableUtils.getRootCauseMessage(e));
    }

    protected synchronized void recordMaxTime(long time) {
        accumulatedTime.set(Math.max(accumulatedTime.get(), time));
    }

    abstract void dispatch(OutputListener<T> outputListener, ResultCallback<T> callback, Scheduler scheduler, Job<T>... jobs);

    private void collect(OutputListener<T> listener, int outIndex, int index, Object result, long cost) {
        accumulatedTime.addAndGet(cost);
        if (listener != null)
            listener.onOutput(outIndex, (T) result, cost);
        results.add((T) result);
    }

    @Override
    public final void execute(int mode, OutputListener<T> outputListener, ResultCallback<T> callback, Scheduler scheduler, Job<T>... jobs) {
        Objects.requireNonNull(jobs, "jobs is null");
        results.clear();
        startTime = System.nanoTime();
        accumulatedTime.set(0);

        // mode 1 runs all jobs one after another on the calling thread
        if (jobs.length == 1 || mode == 1) {
            for (int i = 0; i < jobs.length; i++) {
                final int index = i;
                // index is the job's position, so outputs are reported by job position rather than
                // by the job's own index.
                jobs[i].run(index, (outputIndex, result, cost) -> collect(outputListener, index, outputIndex, result, cost));
            }
        } else
            dispatch(outputListener, callback, scheduler, jobs);

        notifyDone(callback);
    }
}
