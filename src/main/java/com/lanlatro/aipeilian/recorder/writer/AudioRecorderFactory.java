/*
 * Picks the recorder class from the file extension; the same string also becomes the output file's
 * extension and part of the thread name.
 */
package com.lanlatro.aipeilian.recorder.writer;

import java.io.File;

public class AudioRecorderFactory {
    public static AudioRecorder createRecorder(File saveFolder,String filePrefix,
                                               int bufferSize, int sampleRateInHz, int channelConfig,String suffix){
        // Matching is exact and case-sensitive, so a value such as "WAV" throws
        // IllegalArgumentException. A null suffix throws NullPointerException from the string
        // switch.
        switch (suffix){
            case "wav":
                return new WavRecordThread(saveFolder,filePrefix, bufferSize, sampleRateInHz, channelConfig,suffix);
            case "aac":
                return new AacRecordThread(saveFolder,filePrefix, bufferSize, sampleRateInHz, channelConfig,suffix);
            case "pcm":
                return new PcmRecordThread(saveFolder,filePrefix, bufferSize, sampleRateInHz, channelConfig,suffix);
            case "mp3":
                return new Mp3RecordThread(saveFolder,filePrefix, bufferSize, sampleRateInHz, channelConfig,suffix);
            default:
                throw new IllegalArgumentException("not support this suffix:" + suffix);
        }
    }
}
