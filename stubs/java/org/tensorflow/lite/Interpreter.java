/*
 * Stand-in for the TensorFlow Lite Interpreter (the served runtime only loads Android natives): the
 * members the app calls, with no model behind them. It keeps the model buffer without reading it
 * (the loader leaves its position at the end) and computes each output plainly from the input: the
 * input float[] is cut into as many equal columns as the output float[][] has rows, and
 * output[t][p] is the share of column t's total held by the bins that fall on pitch slot p when
 * the column's bins are spread over the row's slots (a column without energy gives zeros).
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter {
    private ByteBuffer model;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        if (byteBuffer == null || byteBuffer.capacity() == 0) {
            throw new IllegalArgumentException("model buffer is null or empty");
        }
        this.model = byteBuffer;
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (model == null) {
            throw new IllegalStateException("interpreter has been closed");
        }
        if (inputs == null || inputs.length == 0 || !(inputs[0] instanceof float[])) {
            throw new IllegalArgumentException("input 0 must be a float[]");
        }
        if (outputs == null || !(outputs.get(0) instanceof float[][])) {
            throw new IllegalArgumentException("output 0 must be a float[][]");
        }
        float[] in = (float[]) inputs[0];
        float[][] out = (float[][]) outputs.get(0);
        int colLen = out.length == 0 ? 0 : in.length / out.length;
        for (int t = 0; t < out.length; t++) {
            float[] row = out[t];
            if (colLen == 0) {
                java.util.Arrays.fill(row, 0f);
                continue;
            }
            int from = t * colLen;
            float total = 0f;
            for (int i = from; i < from + colLen; i++) {
                total += in[i];
            }
            for (int p = 0; p < row.length; p++) {
                int first = from + p * colLen / row.length;
                int last = Math.max(first + 1, from + (p + 1) * colLen / row.length);
                float share = 0f;
                for (int bin = first; bin < last && bin < from + colLen; bin++) {
                    share += in[bin];
                }
                row[p] = total > 0 ? share / total : 0f;
            }
        }
    }

    public void close() {
        model = null;
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}
