/*
 * Wraps a ThreadPoolExecutor sized from the CPU count, raised to maxNum when that is larger, with
 * idle threads kept for maxNum hours.
 */
package com.lanlatro.aipeilian.recorder.jobs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    private final ThreadPoolExecutor executor;

    public ThreadPool(int maxNum) {
        int cpuNum = Runtime.getRuntime().availableProcessors();
        int coreNum = cpuNum * 2 + 1;
        int realMax = cpuNum * 2 + 2;
        BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
        // With 4 CPUs, maxNum 3 gives 9 core and 10 maximum threads, while maxNum 12 gives 12 and
        // 13. With the unbounded queue, extra tasks wait in the queue instead of adding threads.
        if (maxNum >= coreNum) {
            coreNum = maxNum;
            realMax = maxNum + 1;
        }
        executor = new ThreadPoolExecutor(
                coreNum,
                realMax,
                maxNum,
                TimeUnit.HOURS,
                taskQueue,
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy());
    }
    public Executor getExecutor() {
        return executor;
    }
}
