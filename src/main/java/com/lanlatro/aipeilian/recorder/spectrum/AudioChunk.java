/*
 * Holds one fed audio block: a cloned copy of the samples, so later changes to the caller's array
 * do not reach it, its start time in milliseconds and the position passed in.
 */
package com.lanlatro.aipeilian.recorder.spectrum;

class AudioChunk {
    private long startMillis;
    private short[] samples;
    private long position;

    public AudioChunk(short[] samples, long startMillis, boolean first, long position) {
        this.startMillis = startMillis;
        this.samples = samples.clone();
        this.position = position;
    }

    public short[] getSamples() {
        return this.samples;
    }

    public long getPosition() {
        return position;
    }

    public long getStartMillis() {
        return startMillis;
    }
}
