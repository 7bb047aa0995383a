/*
 * The MP3 encoder Mp3RecordThread writes through: one process-wide LAME encoder, set up by init,
 * fed 16-bit samples by encode, drained by flush and released by close. The work is handed on to
 * the pure-Java LAME port jump3r, so the return values follow LAME's: the number of MP3 bytes
 * written into mp3buf, or a negative code.
 */
package com.lanlatro.aipeilian.recorder.jni;

import android.media.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class LameUtil {
    private static LameEncoder encoder;
    private static int channels = 1;

    /**
     * @param inSampleRate  输入采样率
     * @param bitsPerSample 采样位数，16
     * @param channelConfig 录音声道，CHANNEL_IN_STEREO为双声道，其余为单声道
     * @param outBitrate    输出码率（kbps）
     * @param quality       LAME质量，0最好，9最差
     */
    public static void init(int inSampleRate, int bitsPerSample, int channelConfig, int outBitrate, int quality) {
        close();
        channels = channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        javax.sound.sampled.AudioFormat pcmFormat = new javax.sound.sampled.AudioFormat(inSampleRate,
                bitsPerSample, channels, true, false);
        encoder = new LameEncoder(pcmFormat, outBitrate,
                channels == 2 ? LameEncoder.CHANNEL_MODE_STEREO : LameEncoder.CHANNEL_MODE_MONO, quality, false);
    }

    /**
     * Encodes the first samples of each channel; a mono encoder reads only left. Returns the MP3
     * bytes written into mp3buf, -1 when mp3buf is too small.
     */
    public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        // 转成小端交错的PCM字节
        byte[] pcm = new byte[samples * channels * 2];
        int pos = 0;
        for (int i = 0; i < samples; i++) {
            pcm[pos++] = (byte) left[i];
            pcm[pos++] = (byte) (left[i] >> 8);
            if (channels == 2) {
                pcm[pos++] = (byte) right[i];
                pcm[pos++] = (byte) (right[i] >> 8);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Writes the encoder's remaining frames into mp3buf and returns their byte count.
     */
    public static int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public static void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
