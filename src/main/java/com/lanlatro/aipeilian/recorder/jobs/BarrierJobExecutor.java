/*
 * Runs each job on its own HandlerThread and uses a CyclicBarrier to hold dispatch until every job
 * has delivered its output or 500 ms have passed. Threads are created lazily for each job position
 * and reused by later dispatches; release clears their queues and quits them. The barrier is reset
 * after each dispatch so the next one starts unbroken.
 */
package com.lanlatro.aipeilian.recorder.jobs;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import io.reactivex.Scheduler;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

public class BarrierJobExecutor<T> extends BaseJobExecutor<T> {
    private CyclicBarrier barrier;
    private final SparseArray<HandlerSlot> handlerSlots = new SparseArray<>();

    private static class HandlerSlot {
        HandlerThread thread;
        Handler handler;
    }

    BarrierJobExecutor(int taskCount) {
        // One party per job plus the dispatching thread: a taskCount of 3 gives 4 parties, so
        // jobs.length must match taskCount for the barrier to trip.
        barrier = new CyclicBarrier(taskCount + 1);
    }


    private void awaitBarrier(int index, OutputListener<T> listener, Job<T> job) {
        try {
            if (barrier != null) {
                // A timeout breaks the barrier for all waiters. Each failed waiter logs the error
                // and, when it has a job, reports that job's output array and last run time.
                barrier.await(500, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            onError(e);
            if (listener != null && job != null)
                listener.onOutput(index, job.getOutput(), job.getRunTime());
        }
    }

    private void onJobItem(OutputListener<T> listener, int rowIndex, Job<T> job, int index, Object result, long cost) {
        recordMaxTime(cost);
        if (listener != null)
            listener.onOutput(rowIndex, (T) result, cost);
        results.add((T) result);
        // Waiting inside the output callback keeps the job's HandlerThread blocked until all
        // parties arrive.
        awaitBarrier(rowIndex, listener, job);
    }

    private void runJob(Job<T> job, final int rowIndex, final OutputListener<T> listener) {
        job.run(rowIndex, (index, result, cost) ->
                onJobItem(listener, rowIndex, job, index, result, cost));
    }


    @Override
    public void dispatch(OutputListener<T> outputListener, ResultCallback<T> callback, Scheduler scheduler, Job<T>... jobs) {
        for (int i = 0; i < jobs.length; i++) {
            HandlerSlot slot = handlerSlots.get(i);
            if (slot == null) {
                slot = new HandlerSlot();
                slot.thread = new HandlerThread("CyclicBarrier Thread Job " + i);
                slot.thread.start();
                slot.handler = new Handler(slot.thread.getLooper());
                handlerSlots.put(i, slot);
            }


            Job<T> job = jobs[i];
            final int outIndex = i;
            slot.handler.post(() -> runJob(job, outIndex, outputListener));
        }

        // Index -1 and a null job mean the dispatcher's own timeout produces no fallback output.
        awaitBarrier(-1, outputListener, null);
        if (barrier != null) {
            barrier.reset();
        }


    }

    @Override
    public void release() {
        int size = handlerSlots.size();
        for (int i = 0; i < size; i++) {
            HandlerSlot slot = handlerSlots.valueAt(i);
            releaseSlot(slot);
        }
    }

    private void releaseSlot(HandlerSlot slot) {
        if (slot == null) {
            return;
        }
        if (slot.handler != null) {
            slot.handler.removeCallbacksAndMessages(null);
        }
        if (slot.thread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                slot.thread.quitSafely();
            } else {
                slot.thread.quit();
            }
        }
        slot.handler = null;
        slot.thread = null;

    }
}
