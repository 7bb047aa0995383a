/*
 * Writes queued samples to a file as raw 16-bit little-endian PCM, with no header, and needs no
 * finishing step.
 */
package com.lanlatro.aipeilian.recorder.writer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class PcmRecordThread extends AudioFileRecordThread {
    public PcmRecordThread(File saveFolder,String filePrefix, int bufferSize, int sampleRateInHz, int channelConfig,String suffix) {
        super(saveFolder,filePrefix, bufferSize, sampleRateInHz, channelConfig,suffix);
    }

    @Override
    public void openOutput(File outDir, String extension) {
        outputFile = new File(outDir, buildFileName("", extension));
        try {
            fileOutputStream = new FileOutputStream(outputFile);
            bufferedStream = new BufferedOutputStream(fileOutputStream);
        } catch (FileNotFoundException e) {
        }
    }

    @Override
    void finish() {

    }

    @Override
    int writeNextChunk() {
        int result = 0;
        if (pendingChunks.size() > 0) {
            PcmChunk pcmChunk = pendingChunks.remove(0);
            short[] samples = pcmChunk.getSamples();
            result = pcmChunk.getSampleCount();
            try {
                byte[] bytes = new byte[samples.length * 2];
                // The byte order is fixed to little-endian whatever the device order, so 0x1234 is
                // written as 0x34, 0x12.
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
                // Writes straight to fileOutputStream, bypassing bufferedStream. Closing
                // bufferedStream on stop still closes this underlying stream.
                fileOutputStream.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
