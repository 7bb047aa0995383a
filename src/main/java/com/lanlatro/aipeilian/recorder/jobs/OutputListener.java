/*
 * Receives each job's output together with its position and run time.
 */
package com.lanlatro.aipeilian.recorder.jobs;

public interface OutputListener<T> {
    void onOutput(int index, T output, long time);
}
