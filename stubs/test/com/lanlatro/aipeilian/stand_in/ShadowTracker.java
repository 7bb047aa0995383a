/*
 * Stand-in for the product's native score tracker (com.lanlatro.classroom.Tracker, libmelspec, not
 * to be had here), as a Robolectric shadow: it keeps the score it is given as steps, the notes it
 * is told about and a position, and answers with JSON built from those notes. Only the members
 * the app calls; arguments in the callers' order (Tracker.track gets the pitches first and their
 * time indices, in 32 ms units, second).
 */
package com.lanlatro.aipeilian.stand_in;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanlatro.classroom.Tracker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(Tracker.class)
public class ShadowTracker {

    private static List<ScoreSteps.Step> steps = Collections.emptyList();
    /**
     * How many steps, from the current one on, a played pitch may be matched with.
     */
    private static int width = 1;
    /**
     * Index of the next step expected; steps.size() once the score is done.
     */
    private static int position;
    /**
     * Pitches played so far, per step index.
     */
    private static final Map<Integer, Set<Integer>> hits = new HashMap<>();
    /**
     * Every note given to track, as {pitch, index}, in order.
     */
    private static final List<int[]> tracked = new ArrayList<>();

    private static final ScoreSteps.Process PROCESS = new ScoreSteps.Process();

    private static void sameProcess() {
        if (PROCESS.isNew()) {
            reset();
        }
    }

    private static void reset() {
        steps = Collections.emptyList();
        width = 1;
        position = 0;
        hits.clear();
        tracked.clear();
    }

    /**
     * Starts over with the score; returns its number of steps.
     */
    @Implementation
    protected static synchronized int create(String scoreFile, int width) {
        sameProcess();
        steps = ScoreSteps.parse(scoreFile);
        ShadowTracker.width = Math.max(1, width);
        position = 0;
        hits.clear();
        tracked.clear();
        return steps.size();
    }

    @Implementation
    protected static synchronized String getInfo() {
        sameProcess();
        JsonObject json = new JsonObject();
        json.addProperty("steps", steps.size());
        json.addProperty("width", width);
        json.addProperty("index", position);
        json.addProperty("tracked", tracked.size());
        return json.toString();
    }

    /**
     * Records each note and matches its pitch with the first step within width that holds it and
     * has not had it yet; a step completed that way moves the position past it. Answers
     * {"notes":[[pitch,index],..]} plus, with a score, the next expected step ("index", "tick",
     * -1 after the last); no notes give "".
     */
    @Implementation
    protected static synchronized String track(int[] pitches, int[] indices) {
        sameProcess();
        if (pitches == null || pitches.length == 0) {
            return "";
        }
        JsonArray played = new JsonArray();
        for (int i = 0; i < pitches.length; i++) {
            int index = i < indices.length ? indices[i] : -1;
            tracked.add(new int[]{pitches[i], index});
            JsonArray note = new JsonArray();
            note.add(pitches[i]);
            note.add(index);
            played.add(note);
            advance(pitches[i]);
        }
        JsonObject json = new JsonObject();
        json.add("notes", played);
        if (!steps.isEmpty()) {
            json.addProperty("index", position);
            json.addProperty("tick", position < steps.size() ? steps.get(position).tick : -1);
        }
        return json.toString();
    }

    /**
     * The time indices of the tracked notes from start on, grouped into [first, last] ranges; a
     * note earlier than the one before it (the player went back) opens a new range.
     */
    @Implementation
    protected static synchronized String getTickRanges(int start) {
        sameProcess();
        JsonArray ranges = new JsonArray();
        int first = -1;
        int last = -1;
        for (int[] note : tracked) {
            int index = note[1];
            if (index < start) {
                continue;
            }
            if (first >= 0 && index < last) {
                ranges.add(range(first, last));
                first = -1;
            }
            if (first < 0) {
                first = index;
            }
            last = index;
        }
        if (first >= 0) {
            ranges.add(range(first, last));
        }
        return ranges.toString();
    }

    private static void advance(int pitch) {
        for (int i = position; i < steps.size() && i < position + width; i++) {
            Set<Integer> stepHits = hits.get(i);
            if (steps.get(i).pitches.contains(pitch) && (stepHits == null || !stepHits.contains(pitch))) {
                if (stepHits == null) {
                    stepHits = new HashSet<>();
                    hits.put(i, stepHits);
                }
                stepHits.add(pitch);
                if (stepHits.containsAll(steps.get(i).pitches)) {
                    position = i + 1;
                }
                return;
            }
        }
    }

    private static JsonArray range(int first, int last) {
        JsonArray range = new JsonArray();
        range.add(first);
        range.add(last);
        return range;
    }
}
