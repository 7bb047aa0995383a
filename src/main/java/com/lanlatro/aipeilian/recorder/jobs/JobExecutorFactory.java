/*
 * Builds a job executor for the given type. jobCount is used only by the barrier executor, and any
 * other type throws IllegalArgumentException.
 */
package com.lanlatro.aipeilian.recorder.jobs;

public class JobExecutorFactory {

    // type 0 selects the Rx based executor, type 1 the CyclicBarrier based one
    public static JobExecutor create(int type, int jobCount) {
        switch (type) {
            case 1:
                return new BarrierJobExecutor<>(jobCount);
            case 0:
                return new RxJobExecutor<>();
            default:
                throw new IllegalArgumentException("not support this type:" + type);
        }
    }
}
