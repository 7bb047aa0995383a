/*
 * Turns raw MIDI note messages into TrackBean records, pairing each release with its earlier press
 * by pitch. A shared static list holds the presses still pending. A press adds a bean. A later
 * event with the same pitch removes that bean and, on release, fills in how long the key was held.
 */
package app.common;

import com.lanlatro.aipeilian.bean.TrackBean;

import java.util.ArrayList;
import java.util.List;

public class NoteTracker {
    private static final List<TrackBean> predictedEvents;

    static {
        predictedEvents = new ArrayList<>();

    }

    public static TrackBean parseMidiEvent(byte[] data, int predictSpecIdx) {
        AppLogger.Provider logger = AppLogger.DebugLogger;
        logger.getInstance().error("predictedEvents start size:" + predictedEvents.size());

        // Only the last three bytes are used, as status, pitch and velocity, so buffers with
        // leading bytes still parse.
        int msgcont = data.length;
        if (msgcont < 3) {
            logger.getInstance().error("invalid data:");
            return null;
        }
        // 状态字节：0x80-0x8F 为松键，0x90-0x9F 为按键
        int status = data[msgcont - 3] & 0xff;
        if (status > 159 || status < 128) {
            return null;
        }
        int velocity = (data[msgcont - 1] & 0xff);
        int pitch = (data[msgcont - 2] & 0xff);
        TrackBean trackBean = findTrackByPitch(pitch);
        if (trackBean == null) {
            trackBean = new TrackBean();
        } else {
            // Removing the match keeps at most one pending bean per pitch in the list.
            predictedEvents.remove(trackBean);
        }
        logger.getInstance().error("predictedEvents end size:" + predictedEvents.size());
        // Example: {144, 60, 100} stores a bean with pitch 60 and a start time; a later {128, 60,
        // 0} or {144, 60, 0} finds it, removes it and sets duration to now minus start.
        if (status >= 144 && velocity != 0) {
            // Only presses of pitches 21 to 108 are kept; another has no piano key to release.
            if (pitch < 21 || pitch > 108) {
                return null;
            }
            trackBean.pitch = (byte) pitch;
            logger.getInstance().debug("predictSpecIdx:" + predictSpecIdx);
            trackBean.indice = predictSpecIdx;
            trackBean.startTime = System.currentTimeMillis();
            predictedEvents.add(trackBean);
            logger.getInstance().debug("downTrackBean:" + trackBean);
        } else if (velocity == 0 || status < 144) {
            // A release with no press recorded for its pitch has no hold time to give.
            if (trackBean.startTime == 0) {
                return null;
            }
            trackBean.duration = System.currentTimeMillis() - trackBean.startTime;
        }
        return trackBean;
    }

    private static TrackBean findTrackByPitch(int pitch) {
        for (TrackBean trackBean : predictedEvents) {
            if (trackBean != null && trackBean.pitch == pitch) {
                return trackBean;

            }
        }
        return null;
    }


}
