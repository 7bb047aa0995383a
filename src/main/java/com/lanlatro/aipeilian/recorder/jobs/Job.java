/*
 * A unit of work that reports its output through a listener and exposes its output and last run
 * time.
 */
package com.lanlatro.aipeilian.recorder.jobs;

public interface Job<T> {
    long getRunTime();
    void run(int index, OutputListener<T> outputListener);
    T getOutput();
}
