/*
 * Builds tracking results from event lists and sends tracking strings on, logging the tracker's
 * info after each send.
 */
package com.lanlatro.x5_webview.musicbridge;

import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.bean.TrackResultBean;
import com.lanlatro.classroom.Tracker;

import app.common.AppLogger;

import java.util.List;

public class TrackUtils {

    /**
     * 发送追踪数据
     */
    public static void sendTrackingInfo(String trackResultStr) {
        Tracker.create(trackResultStr, 2);
        AppLogger.Companion.getInstance().d(Tracker.getInfo());
    }

    /**
     * 组装追踪结果
     */
    public static TrackResultBean buildTrackResult(List<SpecXEvent> eventList) {
        // Both arrays take the list's length, so index i in pitch and in tick refer to the same
        // event; an empty list yields two empty arrays.
        int[] pitch = new int[eventList.size()];
        int[] tick = new int[eventList.size()];

        for (int i = 0; i < eventList.size(); i++) {
            // The byte pitch widens to int with its sign kept, so a byte of -1 is stored as -1.
            byte pitch1 = eventList.get(i).pitch;
            // time 除以 32 换算为 tick
            int tick1 = (int) (eventList.get(i).time / 32f);
            pitch[i] = pitch1;
            tick[i] = tick1;
        }
        return new TrackResultBean(pitch, tick);
    }
}
