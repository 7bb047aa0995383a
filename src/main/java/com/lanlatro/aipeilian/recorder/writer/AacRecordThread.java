/*
 * Encodes queued 16-bit PCM chunks to AAC with the platform MediaCodec encoder and writes each
 * encoded frame into the buffered output stream opened by AudioFileRecordThread, with a 7-byte
 * ADTS header in front of it. The constructor creates and starts the encoder right after the base
 * constructor has opened the output, so the encoder is ready before the record loop first calls
 * writeNextChunk. Each chunk goes through queueInput, which blocks until an input buffer is free,
 * and then through drainOutput, which writes every output buffer ready at that moment without
 * waiting. finish, once the stop message has drained the queue, queues the end of stream, writes
 * the frames the encoder still holds and then stops and releases it.
 */
package com.lanlatro.aipeilian.recorder.writer;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AacRecordThread extends AudioFileRecordThread {
    private final int bufferSize;
    /**
     * Stays null when createEncoder caught an IOException; finish checks for that case before
     * stopping.
     */
    private MediaCodec encoder;

    /**
     * Filled by createEncoder only after start(), and indexed by the buffer indices the codec
     * returns.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * Reused for every dequeueOutputBuffer call; it holds the offset, size and flags of the buffer
     * just dequeued.
     */
    private MediaCodec.BufferInfo bufferInfo;

    public AacRecordThread(File saveFolder, String filePrefix, int bufferSize, int sampleRateInHz, int channelConfig,
                           String suffix) {
        super(saveFolder, filePrefix, bufferSize, sampleRateInHz, channelConfig, suffix);
        this.bufferSize = bufferSize;
        encoder = createEncoder(bufferSize);
    }


    /**
     * Builds the header for one frame, where packetLen is the AAC payload size. The length field
     * counts the 7 header bytes as well. Any sample rate not listed in the switch gets index 8.
     * The channel field is 2 for CHANNEL_IN_STEREO and 1 otherwise, as the encoder is set up.
     */
    private byte[] adtsHeader(int packetLen) {
        int profile = 2; // AAC LC
        int freqIdx;
        switch (sampleRate) {
            case 96000:
                freqIdx = 0;
                break;
            case 88200:
                freqIdx = 1;
                break;
            case 64000:
                freqIdx = 2;
                break;
            case 48000:
                freqIdx = 3;
                break;
            case 44100:
                freqIdx = 4;
                break;
            default:
                freqIdx = 8;
                break;
        }
        int chanCfg = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1; // 与编码器声道数一致
        // 计算ADTS包长度 = AAC数据长度 + 7字节ADTS头
        int fullLen = packetLen + 7;
        byte[] header = new byte[7];
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF1;
        // With profile 2 and 44100 Hz (index 4), this byte is (1<<6)|(4<<2)|0 = 80, which is 0x50.
        header[2] = (byte) (((profile - 1) << 6) | (freqIdx << 2) | (chanCfg >> 2));
        // fullLen is split over three bytes as 2 + 8 + 3 bits. For packetLen 371, fullLen is 378.
        // This byte gets (378>>11)&3 = 0, the next gets 378>>3 = 47, and the one after gets
        // ((378&7)<<5)|0x1F = 95.
        header[3] = (byte) (((chanCfg & 3) << 6) | ((fullLen >> 11) & 0x03));
        header[4] = (byte) ((fullLen >> 3) & 0xFF);
        header[5] = (byte) (((fullLen & 0x07) << 5) | 0x1F);
        header[6] = (byte) 0xFC;
        return header;
    }


    private MediaCodec createEncoder(int bufferSize){
        MediaCodec encoder = null;
        try {
            //AAC编码类型
            String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
            // The bit rate is 16 times the sample rate; for example, 44100 gives 705600.
            final int kBitRates =16 * sampleRate;
            int channel;
            // Only CHANNEL_IN_STEREO gives two channels; every other config value is treated as
            // mono.
            if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                channel = 2;
            } else {
                channel = 1;
            }
            encoder = MediaCodec.createEncoderByType(mimeType);

            MediaFormat mediaFormat = new MediaFormat();
            mediaFormat.setString(MediaFormat.KEY_MIME,mimeType);
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE,sampleRate);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT,channel);
            // Allows each input buffer to take up to 1 MiB of PCM.
            mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,1024 * 1024);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,kBitRates);
            mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encoder.configure(mediaFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // The buffer arrays are fetched after start(), because the codec only provides them
            // once it is running.
            inputBuffers = encoder.getInputBuffers();
            outputBuffers = encoder.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();
        } catch (IOException e) {
            e.printStackTrace();
            if (encoder != null) {
                encoder.release();
            }
        }
        return encoder;
    }

    /**
     * Waits with timeout -1, so it blocks until the codec frees an input buffer. Each short is
     * written with putShort in the buffer's byte order. The byte count queued is 2 * readBytes;
     * the caller passes the array length, so this equals the array's size in bytes. The
     * presentation time and the flags are both 0. It returns true even when no buffer index was
     * obtained.
     */
    private boolean queueInput(int readBytes, MediaCodec mediaCodec, ByteBuffer[] inputBuffers,
                               short[] audioShortData) throws Exception {
        // 将音频数据读取到准备好的输入缓冲区
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            // 将short数据转换为byte数据
            for (int i = 0; i < audioShortData.length; i++) {
                inputBuffer.putShort(audioShortData[i]);
            }
            // 将输入缓冲区加入编码队列
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, 2 * readBytes, 0, 0);
        }

        return true;
    }

    /**
     * Polls with a zero timeout and leaves the loop only on INFO_TRY_AGAIN_LATER, so it writes
     * only the frames that are ready now; frames still in the codec come out on later calls, the
     * last ones in finish. Empty buffers, such as the end-of-stream one, are not written. Other
     * negative codes, such as a format change, just go round the loop again.
     */
    private void drainOutput(MediaCodec encoder, ByteBuffer[] outputBuffers, MediaCodec.BufferInfo bufferInfo,
                             BufferedOutputStream outputStream) throws IOException {
        while (true) {
            int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            if (outputIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputIndex];
                // Position and limit restrict the buffer to the valid region, so remaining() is
                // exactly the size of the encoded block.
                outputBuffer.position(bufferInfo.offset);
                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                // 跳过 CODEC_CONFIG (AudioSpecificConfig)
                if (bufferInfo.size > 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    // 写 ADTS 头
                    outputStream.write(adtsHeader(bufferInfo.size - bufferInfo.offset));
                    // 根据 bufferInfo.offset 和 size 正确取出编码块
                    byte[] encoded = new byte[outputBuffer.remaining()];
                    outputBuffer.get(encoded);
                    outputStream.write(encoded);
                }
                outputBuffer.clear();
                // Each dequeued buffer has to be handed back to the codec, or the encoder would
                // run out of output buffers and stall.
                encoder.releaseOutputBuffer(outputIndex, false);
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = this.outputBuffers = encoder.getOutputBuffers();
            }
        }
    }


    @Override
    void finish() {
        try {
            if (encoder != null) {
                // 送入结束标志，写出编码器里余下的帧，直到结束标志的缓冲区出来
                int inputIndex = encoder.dequeueInputBuffer(-1);
                if (inputIndex >= 0) {
                    encoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    while ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                        drainOutput(encoder, outputBuffers, bufferInfo, bufferedStream);
                    }
                }
                encoder.stop();
                encoder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    int writeNextChunk() {
        int result = 0;
        if (pendingChunks.size() > 0) {
            //取出数据
            PcmChunk pcmChunk = pendingChunks.remove(0);
            result = pcmChunk.getSampleCount();
            short[] samples = pcmChunk.getSamples();
            try {
                if (queueInput(samples.length, encoder, inputBuffers, samples)) {
                    drainOutput(encoder, outputBuffers, bufferInfo, bufferedStream);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
