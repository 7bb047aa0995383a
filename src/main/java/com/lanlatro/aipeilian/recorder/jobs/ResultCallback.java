/*
 * Receives accumulated job time, elapsed milliseconds and collected outputs after execution.
 */
package com.lanlatro.aipeilian.recorder.jobs;

import java.util.List;

public interface ResultCallback<T> {
    void onResult(long accTime, long totalTime, List<T> successList);
}
