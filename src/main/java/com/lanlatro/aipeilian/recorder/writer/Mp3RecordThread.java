/*
 * Encodes queued PCM to MP3 through the native LameUtil wrapper and writes each encoded block into
 * bufferedStream. finish flushes the encoder's remaining output before the base class closes the
 * stream.
 */
package com.lanlatro.aipeilian.recorder.writer;

import com.lanlatro.aipeilian.recorder.jni.LameUtil;

import java.io.File;
import java.io.IOException;

class Mp3RecordThread extends AudioFileRecordThread {
    private final byte[] mMp3Buffer;

    public Mp3RecordThread(File saveFolder,String filePrefix, int bufferSize, int sampleRateInHz, int channelConfig,String suffix) {
        super(saveFolder,filePrefix, bufferSize, sampleRateInHz, channelConfig,suffix);
        // The size is computed from bufferSize; for example, 1 gives 1.25*1*2 + 7200 = 7202.5,
        // which truncates to 7202 bytes.
        int minBufferSize = (int) (1.25 * bufferSize * 2 + 7200);

        mMp3Buffer = new byte[minBufferSize];
        LameUtil.init(sampleRateInHz, 16, channelConfig, 32, 7);
    }

    @Override
    protected void finish() {
        // Runs before the stream is closed, so the flushed bytes are written into the same file.
        // The encoder is closed whatever the flush returned.
        int flushResult = LameUtil.flush(mMp3Buffer);
        try {
            if (flushResult > 0) {
                bufferedStream.write(mMp3Buffer, 0, flushResult);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            LameUtil.close();
        }
    }

    @Override
    protected int writeNextChunk() {
        int result = 0;
        if (pendingChunks.size() > 0) {
            PcmChunk pcmChunk = pendingChunks.remove(0);
            short[] samples = pcmChunk.getSamples();
            int sampleCount = pcmChunk.getSampleCount();
            // The same array is passed for both channel parameters, together with the chunk's
            // count. When the result is 0 or negative, nothing is written for that chunk.
            int encodedSize = LameUtil.encode(samples, samples, sampleCount, mMp3Buffer);
            result = sampleCount;
            if (encodedSize > 0) {
                try {
                    bufferedStream.write(mMp3Buffer, 0, encodedSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
