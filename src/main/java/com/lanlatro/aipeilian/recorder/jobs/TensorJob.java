/*
 * Runs one interpreter call on a supplied set of inputs and times it in milliseconds. The array
 * held in output is passed to the interpreter under key 0 of the outputs map and is then reported
 * to the listener. Instances come from obtain, which reuses a pooled object when one is
 * available, and go back through recycle.
 */
package com.lanlatro.aipeilian.recorder.jobs;

import androidx.core.util.Pools;

import org.tensorflow.lite.Interpreter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TensorJob implements Job<float[][]> {

    private static final Pools.SynchronizedPool<TensorJob> pool = new Pools.SynchronizedPool<>(50);
    private Object[] inputs;
    private Interpreter interpreter;
    private float[][] output;
    /**
     * Holds the last run's duration in milliseconds; getRunTime returns it for the executors'
     * fallback outputs.
     */
    private AtomicLong runTime = new AtomicLong();

    private TensorJob(Interpreter interpreter, Object[] inputs, float[][] output) {
        this.interpreter = interpreter;
        this.inputs = inputs;
        this.output = output;
    }

    public static TensorJob obtain(Interpreter interpreter, Object[] inputs, float[][] output) {
        TensorJob obtain = pool.acquire();
        // A reused instance has all three references overwritten. Only runTime carries over from
        // its previous use, and run resets it.
        if (obtain != null) {
            obtain.interpreter = interpreter;
            obtain.inputs = inputs;
            obtain.output = output;
            return obtain;
        } else {
            return new TensorJob(interpreter, inputs, output);
        }
    }

    public static void recycle(TensorJob job) {
        try {
            pool.release(job);
        } catch (Exception e) {
            JobLog.error("release error "+e.getMessage());
        }
    }

    @Override
    public long getRunTime() {
        return runTime.get();
    }

    @Override
    public void run(int index, OutputListener<float[][]> outputListener) {
        // When any field is missing, run logs and returns without calling the listener, so no
        // output is reported for this index.
        if (output == null || interpreter == null || inputs == null) {
            JobLog.error(String.format("############################## 执行execute currentThread:%s outputProb:%b outputProb:%b inputs:%b ##############################"
                    , Thread.currentThread().getName(), output == null, interpreter == null, inputs == null));
            return;
        }
        runTime.set(0);
        JobLog.debug(String.format(">>>start runForMultipleInputsOutputs index:%d, time:%s ms currentThread:%s"
                , index, runTime, Thread.currentThread().getName()));
        long start = System.nanoTime();
        Map<Integer, Object> prob = new HashMap<>();
        prob.put(0, this.output);
        try {
            interpreter.runForMultipleInputsOutputs(this.inputs, prob);
        } catch (Exception e) {
            JobLog.error(String.format("############################## 执行runForMultipleInputsOutputs error:%s ##############################", e.getMessage()));
        }
        runTime.set((System.nanoTime() - start) / 1000000);
        JobLog.debug(String.format("<<<end runForMultipleInputsOutputs index:%d, time:%s ms currentThread:%s"
                , index, runTime, Thread.currentThread().getName()));

        if (outputListener != null)
            outputListener.onOutput(index, output, runTime.get());
    }

    @Override
    public float[][] getOutput() {
        return this.output;
    }
}
