/*
 * Parallel executor that wraps every job in a task, on the given scheduler when one is supplied,
 * and collects the tasks for dispatch. Outputs are recorded through collectOutput, which keeps the
 * longest job time. A failing job still reports its output and last run time to the listener, and a
 * failure of the whole run reports the results gathered so far through the callback.
 */
package com.lanlatro.aipeilian.recorder.jobs;

import io.reactivex.Observable;
import io.reactivex.Scheduler;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@Deprecated
class RxJobExecutor<T> extends BaseJobExecutor<T> {
    /**
     * Rebuilt on every dispatch; holds one task per job, in job order.
     */
    final ArrayList<Observable<T>> pending = new ArrayList<>();

    private void collectOutput(OutputListener<T> listener, int outIndex, int index, Object result, long cost) {
        recordMaxTime(cost);
        if (listener != null)
            listener.onOutput(outIndex, (T) result, cost);
        results.add((T) result);
    }

    private void onFailed(ResultCallback<T> callback, Throwable throwable) throws Exception {
        // execute reports the results gathered so far through the callback once dispatch returns.
        onError(throwable);
    }

    private void onJobError(OutputListener<T> listener, int outIndex, Job<T> job, Throwable throwable) throws Exception {
        if (listener != null)
            listener.onOutput(outIndex, job.getOutput(), job.getRunTime());
        onError(throwable);
    }

    private Observable<T> createTask(int outIndex, Job<T> job, final OutputListener<T> listener) {
        return Observable.<T>empty().doOnComplete(() -> {
                    // The outer listener is the collectOutput lambda from dispatch, so results are
                    // recorded only through it.
                    job.run(outIndex, (index, result, cost) -> {
                        if (listener != null)
                            listener.onOutput(outIndex, result, cost);
                    });
                })
                .doOnError(e -> onJobError(listener, outIndex, job, e));
    }

    @Override
    public void dispatch(OutputListener<T> outputListener, ResultCallback<T> callback, Scheduler scheduler, Job<T>... jobs) {
        pending.clear();
        for (int i = 0; i < jobs.length; i++) {
            final int resultIndex = i;
            Observable<T> task = createTask(i, jobs[i], (index, result, cost) ->
                    collectOutput(outputListener, resultIndex, index, result, cost));
            pending.add(scheduler != null ? task.subscribeOn(scheduler) : task);
        }

        Observable.merge(pending)
                .timeout(500, TimeUnit.MILLISECONDS)
                .blockingSubscribe(o -> {
                }, throwable -> onFailed(callback, throwable));

    }

    @Override
    public void release() {
    }
}
