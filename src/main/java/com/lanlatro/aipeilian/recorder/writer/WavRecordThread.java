/*
 * Writes queued samples as 16-bit PCM bytes in native order through bufferedStream, after 44 bytes
 * that openOutput reserves. When stopped, finish writes the WAV header over those 44 bytes of the
 * output file through a RandomAccessFile.
 * The sizes in that header come from the file length at the moment finish runs, after the stop
 * handler has drained the queue.
 */
package com.lanlatro.aipeilian.recorder.writer;

import android.media.AudioFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

class WavRecordThread extends AudioFileRecordThread {
    public WavRecordThread(File saveFolder,String filePrefix, int bufferSize, int sampleRateInHz, int channelConfig,String suffix) {
        super(saveFolder,filePrefix, bufferSize, sampleRateInHz, channelConfig,suffix);
    }

    /**
     * Every multi-byte field is stored little-endian, lowest byte first. Block align is 2 *
     * channelNum and bits per sample is fixed at 16. For 16000 Hz mono, the rate bytes are 0x80,
     * 0x3E, 0, 0, and byteRate 32000 gives 0x00, 0x7D, 0, 0.
     */
    private byte[] buildWavHeader(long audioDataSize, long fileSize, long sampleRate, int channelNum, long
            byteRate) {
        byte[] wavHeader = new byte[44];
        wavHeader[0] = 'R';  // RIFF类型头
        wavHeader[1] = 'I';
        wavHeader[2] = 'F';
        wavHeader[3] = 'F';
        wavHeader[4] = (byte) (fileSize & 0xff);//数据大小
        wavHeader[5] = (byte) ((fileSize >> 8) & 0xff);
        wavHeader[6] = (byte) ((fileSize >> 16) & 0xff);
        wavHeader[7] = (byte) ((fileSize >> 24) & 0xff);
        wavHeader[8] = 'W';//WAVE类型
        wavHeader[9] = 'A';
        wavHeader[10] = 'V';
        wavHeader[11] = 'E';
        // FMT Chunk
        wavHeader[12] = 'f'; // 'fmt '
        wavHeader[13] = 'm';
        wavHeader[14] = 't';
        wavHeader[15] = ' ';
        wavHeader[16] = 16;
        wavHeader[17] = 0;
        wavHeader[18] = 0;
        wavHeader[19] = 0;
        wavHeader[20] = 1; // 编码格式， 1表示PCM编码
        wavHeader[21] = 0;
        wavHeader[22] = (byte) channelNum;//通道
        wavHeader[23] = 0;
        wavHeader[24] = (byte) (sampleRate & 0xff);
        wavHeader[25] = (byte) ((sampleRate >> 8) & 0xff);
        wavHeader[26] = (byte) ((sampleRate >> 16) & 0xff);
        wavHeader[27] = (byte) ((sampleRate >> 24) & 0xff);
        wavHeader[28] = (byte) (byteRate & 0xff);
        wavHeader[29] = (byte) ((byteRate >> 8) & 0xff);
        wavHeader[30] = (byte) ((byteRate >> 16) & 0xff);
        wavHeader[31] = (byte) ((byteRate >> 24) & 0xff);
        wavHeader[32] = (byte) (2 * channelNum); // 一个sample的字节数
        wavHeader[33] = 0;
        wavHeader[34] = 16; // 每个sample有多少bit， 8 16 32
        wavHeader[35] = 0;
        // Data Chunk
        wavHeader[36] = 'd';  //data标记符
        wavHeader[37] = 'a';
        wavHeader[38] = 't';
        wavHeader[39] = 'a';
        wavHeader[40] = (byte) (audioDataSize & 0xff);//数据大小
        wavHeader[41] = (byte) ((audioDataSize >> 8) & 0xff);
        wavHeader[42] = (byte) ((audioDataSize >> 16) & 0xff);
        wavHeader[43] = (byte) ((audioDataSize >> 24) & 0xff);
        return wavHeader;

    }

    @Override
    public void openOutput(File outDir, String extension) {
        super.openOutput(outDir, extension);
        try {
            // 预留44字节WAV头，finish时写入
            bufferedStream.write(new byte[44]);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode "rws" writes both content and metadata synchronously. FileNotFoundException is rethrown
     * as a RuntimeException, so it leaves updateWavHeader uncaught.
     */
    private RandomAccessFile openRandomAccessFile(File file) {
        try {
            return new RandomAccessFile(file, "rws");
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both sizes are derived from the file's current length; for example, a length of 32044 gives
     * audioDataSize 32000 and fileSize 32036. byteRate is sampleRate * channels * 2, which is
     * 88200 for 22050 Hz mono.
     */
    private void updateWavHeader(File wavFile, int channels) {
        long audioDataSize = wavFile.length() - 44;
        long fileSize = audioDataSize + 44 - 8;
        long sampleRate = this.sampleRate;
        int channelNum = channels;
        long byteRate = sampleRate * channelNum * 2;
        RandomAccessFile wavFileAccess = null;
        try {
            wavFileAccess = openRandomAccessFile(wavFile);
            wavFileAccess.seek(0);
            // 写入 WAV 头
            byte[] wavHeader = buildWavHeader(audioDataSize, fileSize, sampleRate, channels, byteRate);
            wavFileAccess.write(wavHeader);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 关闭文件
            if (wavFileAccess != null) {
                try {
                    wavFileAccess.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    void finish() {
        // Only CHANNEL_IN_STEREO counts as two channels; any other value writes 1 into the header.
        int channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        try {
            // 先写出缓冲的数据，文件长度才是完整的
            bufferedStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateWavHeader(outputFile, channels);
    }

    @Override
    int writeNextChunk() {
        int result = 0;
        if (pendingChunks.size() > 0) {
            //取出数据
            PcmChunk pcmChunk = pendingChunks.remove(0);
            short[] samples = pcmChunk.getSamples();
            result = pcmChunk.getSampleCount();
            try {
                // The bytes come from shortsToBytes, so their order follows the device's native
                // byte order.
                bufferedStream.write(shortsToBytes(samples));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
