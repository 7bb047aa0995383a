/*
 * Stand-in for the product's native score reader (com.lanlatro.classroom.Reader, libmelspec, not
 * to be had here), as a Robolectric shadow: it keeps the ground truth it is given as steps and a
 * position in them, and answers each played pitch list with JSON built from those pitches and the
 * step they were compared with. Only the members the app calls; arguments in the callers' order
 * (Reader.match gets the pitches first and their step ids second).
 */
package com.lanlatro.aipeilian.stand_in;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanlatro.classroom.Reader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(Reader.class)
public class ShadowReader {

    private static List<ScoreSteps.Step> steps = Collections.emptyList();
    /**
     * Index of the step the next pitches are compared with; steps.size() once the score is done.
     */
    private static int position;
    /**
     * Pitches of the current step played so far.
     */
    private static final Set<Integer> hit = new HashSet<>();

    private static final ScoreSteps.Process PROCESS = new ScoreSteps.Process();

    private static void sameProcess() {
        if (PROCESS.isNew()) {
            reset();
        }
    }

    private static void reset() {
        steps = Collections.emptyList();
        position = 0;
        hit.clear();
    }

    @Implementation
    protected static synchronized void createOrReset(String gtFile) {
        sameProcess();
        steps = ScoreSteps.parse(gtFile);
        position = 0;
        hit.clear();
    }

    /**
     * {"gt":[{"index","tick","pitches"},..]}, or null without steps (the caller then sends
     * {"gt":[]} itself).
     */
    @Implementation
    protected static synchronized byte[] getGroundTruth() {
        sameProcess();
        if (steps.isEmpty()) {
            return null;
        }
        JsonArray gt = new JsonArray();
        for (int i = 0; i < steps.size(); i++) {
            gt.add(steps.get(i).toJson(i));
        }
        JsonObject json = new JsonObject();
        json.add("gt", gt);
        return bytes(json);
    }

    /**
     * One key press from RecordSession: the pitches and, beside them, their step ids (ends).
     */
    @Implementation
    protected static synchronized byte[] match(int[] pitchNums, int[] endsArr) {
        sameProcess();
        JsonObject json = play(toList(pitchNums));
        json.add("ends", ScoreSteps.toArray(endsArr));
        return bytes(json);
    }

    /**
     * One recognised window: frames of 88 pitch probabilities (column k is pitch k + 21, as in
     * SoundNoteDetector). A pitch counts as played when some frame gives it more than even odds;
     * a window with none gives null, which the caller leaves unsent.
     */
    @Implementation
    protected static synchronized byte[] processMatch(float[][] recordingMels, long time) {
        sameProcess();
        Set<Integer> played = new LinkedHashSet<>();
        if (recordingMels != null) {
            for (float[] frame : recordingMels) {
                for (int k = 0; k < frame.length; k++) {
                    if (frame[k] > 0.5f) {
                        played.add(k + 21);
                    }
                }
            }
        }
        if (played.isEmpty()) {
            return null;
        }
        JsonObject json = play(new ArrayList<>(played));
        json.addProperty("time", time);
        return bytes(json);
    }

    /**
     * Skips the current step and answers the step now current, or null past the last one.
     */
    @Implementation
    protected static synchronized byte[] next() {
        sameProcess();
        if (position >= steps.size()) {
            return null;
        }
        position++;
        hit.clear();
        if (position >= steps.size()) {
            return null;
        }
        return bytes(steps.get(position).toJson(position));
    }

    /**
     * Compares the pitches with the current step: "matched" lists those the step holds; when
     * every pitch of the step has been played ("complete"), the position moves to the next step.
     * Without a score (or past its end) the answer carries the pitches only.
     */
    private static JsonObject play(List<Integer> pitches) {
        JsonObject json = new JsonObject();
        json.add("pitches", ScoreSteps.toArray(pitches));
        if (position < steps.size()) {
            ScoreSteps.Step step = steps.get(position);
            List<Integer> matched = new ArrayList<>();
            for (Integer pitch : pitches) {
                if (step.pitches.contains(pitch)) {
                    hit.add(pitch);
                    matched.add(pitch);
                }
            }
            boolean complete = hit.containsAll(step.pitches);
            json.addProperty("index", position);
            json.addProperty("tick", step.tick);
            json.add("matched", ScoreSteps.toArray(matched));
            json.addProperty("complete", complete);
            if (complete) {
                position++;
                hit.clear();
            }
        }
        return json;
    }

    private static List<Integer> toList(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    private static byte[] bytes(JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
