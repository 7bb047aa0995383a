/*
 * Turns per-frame pitch probabilities from PitchRecognizer into note events by finding peaks per
 * pitch. processFrame keeps a running segment for each pitch in probStats and declares a candidate
 * once the peak has passed and stands well above the segment minimum. Candidates spaced far enough
 * from the last event go through shouldEmit, whose threshold depends on whether savedEntries hold
 * the pitch as a plain note or as part of a chord. markSent records each emitted event back into
 * the matching entry, and reset wipes both stores.
 */
package com.lanlatro.aipeilian.recorder.spectrum;

import android.util.SparseArray;

import com.lanlatro.aipeilian.bean.SpecXEvent;
import com.lanlatro.aipeilian.recorder.SpecXConfig;
import com.lanlatro.aipeilian.recorder.SpecXListener;
import com.lanlatro.classroom.SpecX;

import app.common.AppLogger.DebugLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 实时识谱：按音高统计概率峰值，决定是否发出识别事件
 */
public class SoundNoteDetector extends PitchRecognizer {
    /**
     * Held only while shouldEmit runs, which covers the reads and key_higherNum writes done by
     * summarizeHits and computeChordStats; markSent and processFrame run without it.
     */
    private Lock lock = new ReentrantLock();
    /**
     * When true, the no-entry path uses noneHitLimit instead of fallbackLimit; reset resets
     * it to false.
     */
    private boolean fallback = false;

    /**
     * Keyed by pitch; each map holds the segment statistics kept by processFrame, all as doubles,
     * with flags stored as 0.0 or 1.0.
     */
    private SparseArray<Map<String, Double>> probStats = new SparseArray<>();
    /**
     * Each entry is a string map: key_pitch-N marks a pitch (the value "deleted" disables it),
     * alongside key_chord, key_playTime, key_num, key_sentProb, key_sentNum and key_higherNum. The
     * list copies itself only on add or remove, so the put calls below change shared entry maps in
     * place.
     */
    private final List<HashMap<String, String>> savedEntries = new CopyOnWriteArrayList<>();

    public SoundNoteDetector(SpecXConfig config, SpecXListener listener) {
        super(config, listener);
    }

    private boolean shouldEmit(float[][] predictions, int pitch, double prob) {
        lock.lock();
        try {
            // With any saved entry the switch always returns, because summarizeHits only
            // produces the three HitType names; the defaults below apply only when the list is
            // empty.
            if (savedEntries.size() > 0) {
                HashMap<String, String> info = summarizeHits(predictions, pitch);
                HitType hitState = HitType.valueOf(info.get("key_status"));
                switch (hitState) {
                    case NONE_HIT:
                        return prob >= Thresholds.noneHitLimit();
                    case CHORD_HIT:
                        return processChord(info, pitch, prob);
                    case NORMAL_HIT:
                        return prob >= normalHitLimit(pitch);

                }
            }
        } finally {
            lock.unlock();
        }


        // 没有保存的音符信息时按默认阈值判断
        return fallback ?
                prob >= Thresholds.noneHitLimit() :
                prob >= Thresholds.fallbackLimit();
    }

    private float chordLimit(int pitch) {
        return SpecX.getRTChordInfoLimit(pitch, Thresholds.chordFactor(), Thresholds.baseFactor());
    }

    // 保存次数和高概率音数较少时使用特殊和弦门限
    private float specialChordLimitFor(long currentPlayTime, int currentHigherPitchNum, int pitch) {

        int id = 0;
        for (int i = 0; i < savedEntries.size(); i++) {
            HashMap<String, String> entry = savedEntries.get(i);
            // key_playTime is parsed as a Float and compared numerically with the long play time;
            // the first equal entry supplies key_num, and with no match id stays 0.
            if (currentPlayTime == Float.valueOf(entry.get("key_playTime"))) {
                id = Integer.valueOf(entry.get("key_num"));
                break;
            }
        }

        // A key_num of 4 or more, or at least two strongly predicted pitches, lowers the bar to
        // minProbLimit; otherwise the pitch- and count-specific limit from SpecX applies.
        if (id >= 4 || currentHigherPitchNum >= 2) {
            return Thresholds.minProbLimit();
        } else {
            return specialChordHitLimit(pitch, id, currentHigherPitchNum);
        }
    }

    private HashMap<String, String> summarizeHits(float[][] predictions, int pitch) {
        HashMap<String, String> ret = new HashMap<>();
        String playTime = "";
        HitType hitType = HitType.NONE_HIT;
        double highestProb = 0;
        int higherProbPitchNum = 0;

        // A chord match outranks a normal one: once hitType is CHORD_HIT, later non-chord entries
        // change neither it nor playTime. Across several matching chord entries the largest
        // highest probability and strong-pitch count are kept, while playTime comes from the last
        // one.
        for (int i = 0; i < savedEntries.size(); i++) {
            HashMap<String, String> entry = savedEntries.get(i);
            String saved = entry.get("key_pitch-" + pitch);
            if (saved != null && (!saved.equals("deleted"))) {
                int isChord = Integer.valueOf(entry.get("key_chord"));
                if (isChord == 1) {
                    hitType = HitType.CHORD_HIT;
                    playTime = entry.get("key_playTime");
                    HashMap<String, String> curSII = computeChordStats(predictions, playTime);
                    double curProb = Double.parseDouble(curSII.get("key_highestProb"));
                    if (curProb >= highestProb) {
                        highestProb = curProb;
                    }
                    int num = Integer.parseInt(curSII.get("key_higherProbPitchNum"));
                    if (num > higherProbPitchNum) {
                        higherProbPitchNum = num;
                    }
                } else {
                    if (hitType != HitType.CHORD_HIT) {
                        hitType = HitType.NORMAL_HIT;
                        playTime = entry.get("key_playTime");
                    }
                }
            }
        }
        // Results are returned as strings; key_status holds the enum name so shouldEmit can
        // rebuild it with valueOf.
        ret.put("key_status", hitType + "");
        ret.put("key_playTime", playTime);
        ret.put("key_highestProb", highestProb + "");
        ret.put("key_higherProbPitchNum", higherProbPitchNum + "");

        return ret;
    }


    private float normalHitLimit(int pitch) {
        return SpecX.getRTNormalHitLimit(pitch, Thresholds.baseFactor(), Thresholds.highestProbLimit(), Thresholds.noneHitLimit());
    }


    /**
     * Handles only the first entry whose key_playTime equals playTime, then breaks; if none
     * matches, both results are 0. For every pitch in that entry it checks two sources, the stored
     * maximum in probStats and the predictions frames, and counts the pitch as strong at most once
     * per source when a probability exceeds chordLimit(pitch).
     */
    private HashMap<String, String> computeChordStats(float[][] predictions, String playTime) {
        HashMap<String, String> stat = new HashMap<>();

        double highestProb = 0;
        int higherProbPitchNum = 0;
        HashMap<String, Integer> hhInPreds = new HashMap<>();
        HashMap<String, Integer> hhInSaved = new HashMap<>();
        double highestProbInPreds = 0;
        double highestProbInSaved = 0;
        int higherProbPitchNumInPreds = 0;
        int higherProbPitchNumInSaved = 0;
        int higherSentProbNum = 0;
        for (int i = 0; i < savedEntries.size(); i++) {
            HashMap<String, String> entry = savedEntries.get(i);
            if (playTime.equals(entry.get("key_playTime"))) {
                double entryHighestProb = 0;
                int entryHigherProbPitchNum = 0;
                // The counters restart for the entry, but the highest-probability values are never
                // reset between pitches, so they end as maxima across all pitches of the entry.
                higherProbPitchNumInPreds = 0;
                higherProbPitchNumInSaved = 0;
                for (String key : entry.keySet()) {
                    if (key.startsWith("key_pitch-")) {
                        int pitch = Integer.valueOf(key.replaceAll("key_pitch-", ""));
                        Map<String, Double> cSS = probStats.get(pitch, null);
                        if (cSS != null) {
                            double curProb = cSS.get("key_maxProb");
                            highestProbInSaved = highestProbInSaved < curProb ? curProb : highestProbInSaved;

                            if (curProb > chordLimit(pitch) && hhInSaved.get(pitch + "") == null) {
                                higherProbPitchNumInSaved = higherProbPitchNumInSaved + 1;
                                hhInSaved.put(pitch + "", pitch);
                            }
                        }

                        int startFrame = Thresholds.startFrame();
                        int frameMargin = Thresholds.endFrameMargin();
                        // Frames before startFrame and the last endFrameMargin frames are skipped;
                        // column k of a frame holds pitch k + 21, so column 0 is pitch 21.
                        for (int t = startFrame; t < predictions.length - frameMargin; t++) {
                            float[] framePreds = predictions[t];
                            for (int k = 0; k < framePreds.length; k++) {
                                float prob = framePreds[k];
                                if (pitch == (k + 21)) {
                                    highestProbInPreds = highestProbInPreds < prob ? prob : highestProbInPreds;
                                    if (prob > chordLimit(pitch) && hhInPreds.get(pitch + "") == null) {
                                        higherProbPitchNumInPreds = higherProbPitchNumInPreds + 1;
                                        hhInPreds.put(pitch + "", pitch);
                                    }
                                }
                            }
                        }
                        entryHighestProb = highestProbInPreds > entryHighestProb ? highestProbInPreds : entryHighestProb;
                        entryHigherProbPitchNum = higherProbPitchNumInPreds > entryHigherProbPitchNum ? higherProbPitchNumInPreds : entryHigherProbPitchNum;

                        entryHighestProb = highestProbInSaved > entryHighestProb ? highestProbInSaved : entryHighestProb;
                        entryHigherProbPitchNum = higherProbPitchNumInSaved > entryHigherProbPitchNum ? higherProbPitchNumInSaved : entryHigherProbPitchNum;
                    }
                    // The entry's key_sentProb, the best probability of an earlier emission, also
                    // competes for the maximum; it is re-read once per key with the same result.
                    double prob = Double.parseDouble(entry.get("key_sentProb"));
                    entryHighestProb = prob > entryHighestProb ? prob : entryHighestProb;
                }

                higherSentProbNum = Integer.parseInt(entry.get("key_sentNum"));
                entryHigherProbPitchNum = higherSentProbNum > entryHigherProbPitchNum ? higherSentProbNum : entryHigherProbPitchNum;

                int higherNum = Integer.parseInt(entry.get("key_higherNum"));
                // key_higherNum only ever grows: with 2 stored, a computed 3 is written back and
                // returned, while a computed 1 returns the stored 2. The highest probability is
                // not stored and is returned either way.
                if (entryHigherProbPitchNum > higherNum) {
                    higherProbPitchNum = entryHigherProbPitchNum;
                    entry.put("key_higherNum", higherProbPitchNum + "");
                    //写入了
                    highestProb = entryHighestProb;
                } else {
                    //没写入，保持现状
                    highestProb = entryHighestProb;
                    higherProbPitchNum = higherNum;
                }

                break;
            }
        }

        stat.put("key_highestProb", highestProb + "");
        stat.put("key_higherProbPitchNum", higherProbPitchNum + "");
        DebugLogger.getInstance().d("SND: playTime[" + playTime + "]highestProb[" + highestProb + "]higherProbPitchNum[" + higherProbPitchNum + "]highestProbInSavedInfo[" + highestProbInSaved + "]higherProbPitchNumInSavedInfo[" + higherProbPitchNumInSaved + "]highestProbInPreds[" + highestProbInPreds + "]higherProbPitchNumInPreds[" + higherProbPitchNumInPreds + "]higherSentProbNum[" + higherSentProbNum + "]");


        return stat;
    }

    private float specialChordHitLimit(int pitch, int currentCount, int higherProbPitchNum) {
        return SpecX.getRTSpecialChordHitLimit(pitch, currentCount, Thresholds.baseFactor(), Thresholds.chordFactor());
    }

    /**
     * A chord note passes only when the chord's highest probability exceeds highestProbLimit and
     * this pitch's peak exceeds the special chord limit; Long.valueOf requires key_playTime to be
     * an integer string.
     */
    private boolean processChord(HashMap<String, String> info, int pitch, double prob) {
        long playTime = Long.valueOf(info.get("key_playTime"));
        double highestProb = Double.valueOf(info.get("key_highestProb"));
        int higherProbPitchNum = Integer.parseInt(info.get("key_higherProbPitchNum"));
        float specialChordLimit = specialChordLimitFor(playTime, higherProbPitchNum, pitch);
        boolean result = (highestProb > Thresholds.highestProbLimit()) &&    //最大概率需高于门限，当前概率需高于特殊和弦门限
                (prob > specialChordLimit);
        DebugLogger.getInstance().d("SND: processChord: pitch:" + pitch + " prob:" + prob + " highestProb[" + highestProb + "] limit[" + specialChordLimit + "] higherNum[" + higherProbPitchNum + "][timeline[" + playTime + "][" + ((highestProb > Thresholds.highestProbLimit()) && (prob > specialChordLimit) ? "1" : "0") + "]");
        return result;
    }


    /**
     * Updates only the first non-deleted entry holding this pitch: key_sentProb rises to prob if
     * larger and key_sentNum grows by one, which computeChordStats later uses as a floor for the
     * strong-pitch count.
     */
    private void markSent(int pitch, double prob) {
        for (int i = 0; i < savedEntries.size(); i++) {
            HashMap<String, String> entry = savedEntries.get(i);
            String saved = entry.get("key_pitch-" + pitch);
            if (saved != null && (!saved.equals("deleted"))) {
                double sentProb = Double.parseDouble(entry.get("key_sentProb"));
                if (sentProb < prob) {
                    entry.put("key_sentProb", prob + "");
                }
                int sentNum = Integer.parseInt(entry.get("key_sentNum"));
                entry.put("key_sentNum", (sentNum + 1) + "");
                break;
            }
        }

    }

    @Override
    protected void processFrame(float[][] transformProbs, int pitch, int f, float prob, List<SpecXEvent> results) {
        // Non-positive probabilities leave the statistics untouched.
        if (prob <= 0) return;

        Map<String, Double> cSS = probStats.get(pitch, null);
        if (cSS == null) {
            cSS = new HashMap<>();
            cSS.put("key_count", 0.0);
            cSS.put("key_minProb", 0.0);
            cSS.put("key_maxProb", 0.0);
            cSS.put("key_timestamp", 0.0);
            cSS.put("key_lastMinProb", 0.0);
            cSS.put("key_lastMaxProb", 0.0);
            cSS.put("key_lastTimestamp", 0.0);
            cSS.put("key_newStart", 0.0);
            cSS.put("key_prevSentTimestamp", 0.0);
            probStats.put(pitch, cSS);
        }

        // Frames at or below minProbLimit keep timestamp 0, and the emission check requires
        // timestamp > 0, so a peak set by such a frame cannot be emitted.
        long processedTimestamp = 0;
        if (prob > Thresholds.minProbLimit()) {
            processedTimestamp = timestampForSample(currentIdx + f);

            double minProb = cSS.get("key_minProb");
            double maxProb = cSS.get("key_maxProb");
            double ts = cSS.get("key_timestamp");
            double lastMinProb = cSS.get("key_lastMinProb");
            double lastMaxProb = cSS.get("key_lastMaxProb");
            double lastTimestamp = cSS.get("key_lastTimestamp");
            double count = cSS.get("key_count");
            double newStart = cSS.get("key_newStart");

            DebugLogger.getInstance().d("SND: pitch:" + pitch + " prob:" + prob + " timestamp:" + processedTimestamp + " count:" + count + " minProb:" + (float) minProb + " maxProb:" + (float) maxProb + " lastMinProb: " + (float) lastMinProb + " lastMaxProb:" + (float) lastMaxProb + " lastTimestamp:" + lastTimestamp + " newStart:" + newStart);
        }

        boolean newMax;
        double timestamp;
        double minProb;
        double maxProb;
        double newCount;

        double count = cSS.get("key_count");

        // A count of 0 starts a new segment; if the previous segment left a carry-over window, its
        // minimum, maximum and timestamp are merged in so a peak near the end of that segment is
        // not lost.
        if (count == 0) {
            double lastMinProb = cSS.get("key_lastMinProb");
            maxProb = cSS.get("key_lastMaxProb");
            timestamp = cSS.get("key_lastTimestamp");

            if (lastMinProb > 0 && maxProb > 0) {
                // 接续上一段未发出的统计
                minProb = prob < lastMinProb ? prob : lastMinProb;
                if (prob >= maxProb) {
                    timestamp = processedTimestamp;
                    maxProb = prob;
                    newMax = true;
                } else {
                    newMax = false;
                }
                cSS.put("key_lastMinProb", 0.0);
                cSS.put("key_lastMaxProb", 0.0);
                cSS.put("key_lastTimestamp", 0.0);
                newCount = 1.0;
            } else {
                minProb = prob;
                newMax = true;
                newCount = 1.0;
                timestamp = processedTimestamp;
                maxProb = minProb;
            }
        } else {
            maxProb = cSS.get("key_maxProb");

            double newStart = cSS.get("key_newStart");
            // Right after an emission, falling values keep restarting the segment at the lower
            // value, so the decay of the emitted peak never becomes a candidate. Example: after
            // emitting on a frame of 0.5, frames of 0.3 and 0.2 each restart, and a following 0.6
            // is the first to extend the segment.
            if (prob < maxProb && newStart == 1.0) {
                if (prob > Thresholds.minProbLimit()) {
                    DebugLogger.getInstance().d("SND: pitch:" + pitch + " remove? prob[" + prob + "] currentMaxProb[" + maxProb + "]");
                }
                cSS.put("key_count", 1.0);
                cSS.put("key_minProb", (double) prob);
                cSS.put("key_maxProb", (double) prob);
                cSS.put("key_timestamp", (double) processedTimestamp);
                return;
            }

            newCount = count + 1;
            cSS.put("key_newStart", 0.0);

            minProb = cSS.get("key_minProb");
            timestamp = cSS.get("key_timestamp");
            minProb = prob < minProb ? prob : minProb;
            // Ties do not move the peak here, unlike the >= used when a segment starts from a
            // carry-over window.
            if (prob > maxProb) {
                timestamp = processedTimestamp;
                newMax = true;
                maxProb = prob;
            } else {
                newMax = false;
            }
            // From the sixth frame on, a second window tracks minimum, maximum and peak time of
            // the segment's tail; when the segment expires at ten frames this window seeds the
            // next one.
            if (newCount > 5) {
                double lastMinProb = cSS.get("key_lastMinProb");
                double lastMaxProb = cSS.get("key_lastMaxProb");
                double lastTimestamp = cSS.get("key_lastTimestamp");

                if (lastMinProb > 0 && lastMaxProb > 0) {
                    lastMinProb = prob < lastMinProb ? prob : lastMinProb;
                    lastTimestamp = prob >= lastMaxProb ? processedTimestamp : lastTimestamp;
                    lastMaxProb = prob >= lastMaxProb ? prob : lastMaxProb;
                } else {
                    lastMinProb = prob;
                    lastMaxProb = prob;
                    lastTimestamp = processedTimestamp;
                }

                cSS.put("key_lastMinProb", lastMinProb);
                cSS.put("key_lastMaxProb", lastMaxProb);
                cSS.put("key_lastTimestamp", lastTimestamp);
            }
        }

        cSS.put("key_count", newCount);
        cSS.put("key_minProb", minProb);
        cSS.put("key_maxProb", maxProb);
        cSS.put("key_timestamp", timestamp);

        // A candidate needs the peak to have passed (this frame is not a new maximum) or to be at
        // least 0.9, a peak more than 50 times the segment minimum, e.g. 0.6 against 0.01, a peak
        // of at least minProbLimit, and a non-zero timestamp.
        if ((!newMax || maxProb >= 0.9) &&
                (minProb * 50 < maxProb &&
                        maxProb >= Thresholds.minProbLimit() &&
                        timestamp > 0)) {

            double prevSentTimestamp = cSS.get("key_prevSentTimestamp");
            double delta = timestamp - prevSentTimestamp;

            // Candidates less than 57.6 ms after the previous event are only logged;
            // prevSentTimestamp starts at 0, so the first event needs a timestamp above 300.
            double lowSentTimeDelta = 57.6;
            if (delta < lowSentTimeDelta) {
                DebugLogger.getInstance().d("1 SND: ignore pitch:" + pitch + " maxProb:" + maxProb + " timestamp: " + (long) timestamp + " prevTs: " + (long) prevSentTimestamp + " delta: " + delta);
            } else {
                double limitms = 300;
                // The non-short-circuit & always runs shouldEmit, and with it any
                // key_higherNum update in computeChordStats, even when delta lies between 57.6
                // and 300 and no event can follow.
                if (shouldEmit(transformProbs, pitch, maxProb) & delta > limitms) {
                    markSent(pitch, maxProb);
                    cSS.put("key_prevSentTimestamp", timestamp);
                    // The event spans from (f + currentIdx) * 32 to 64 beyond that, e.g.
                    // frame 3 with offset 100 gives 3296 to 3360.
                    int startCol = (int) ((f + currentIdx) * 32.0F);
                    addEvent(pitch, startCol, startCol + 64, (long) timestamp, (float) maxProb, results);
                } else {
                    DebugLogger.getInstance().d("2 SND: ignore pitch:" + pitch + " maxProb:" + maxProb + " timestamp: " + (long) timestamp + " prevTs: " + (long) prevSentTimestamp + " delta: " + delta);
                }
            }

            // 重新开始统计
            cSS.put("key_count", 1.0);
            // Every candidate, emitted or not, restarts the segment at the current frame with
            // the restart flag set and the carry-over window cleared.
            cSS.put("key_minProb", (double) prob);
            cSS.put("key_maxProb", (double) prob);
            cSS.put("key_timestamp", (double) processedTimestamp);
            cSS.put("key_lastMinProb", 0.0);
            cSS.put("key_lastMaxProb", 0.0);
            cSS.put("key_lastTimestamp", 0.0);
            cSS.put("key_newStart", 1.0);
        } else if (newCount >= 10) {
            // A segment reaching ten frames without a candidate expires; the next frame starts
            // afresh, merging the carry-over window.
            cSS.put("key_count", 0.0);
        }

    }


    @Override
    protected void reset() {
        DebugLogger.getInstance().d("clearQueue!!!");
        super.reset();
        // Dropping all per-pitch statistics also clears prevSentTimestamp, so spacing checks start
        // over.
        savedEntries.clear();
        probStats.clear();
        fallback = false;
    }

    /**
     * summarizeHits stores the constant's name as a string and shouldEmit turns it back with
     * valueOf.
     */
    private enum HitType {
        NONE_HIT,      //未命中保存的音符
        NORMAL_HIT,    //命中保存的普通音符
        CHORD_HIT //命中保存的和弦
    }
}
