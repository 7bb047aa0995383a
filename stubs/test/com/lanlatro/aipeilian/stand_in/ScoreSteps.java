/*
 * Test-side helper of the Reader and Tracker stand-ins (not the product's code): reads the ground
 * truth text the page posts (after RecognizeJsInterface's renaming, {"ground_truth":[{"tick":..,
 * "notes":[{"halftone":..,"type":..},..]},..]}) into steps, each a tick with the pitches struck at
 * it, and turns steps and pitch lists into Gson arrays for the answers.
 */
package com.lanlatro.aipeilian.stand_in;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;

final class ScoreSteps {

    /**
     * Tells a stand-in when the application has changed (the next test): its state then starts
     * over with no score, as in a new process.
     */
    static final class Process {
        private Object app;

        boolean isNew() {
            Object now = RuntimeEnvironment.getApplication();
            boolean changed = app != now;
            app = now;
            return changed;
        }
    }

    /**
     * One tick of the score and the pitches struck there.
     */
    static final class Step {
        final int tick;
        final Set<Integer> pitches;

        Step(int tick, Set<Integer> pitches) {
            this.tick = tick;
            this.pitches = pitches;
        }

        JsonObject toJson(int index) {
            JsonObject json = new JsonObject();
            json.addProperty("index", index);
            json.addProperty("tick", tick);
            json.add("pitches", toArray(pitches));
            return json;
        }
    }

    private ScoreSteps() {
    }

    /**
     * Takes the ground_truth array (or a bare array). A note counts when it has a halftone and its
     * type, if given, is "pitch"; rests and ties strike nothing, and a tick without struck notes
     * gives no step. Unreadable text gives no steps.
     */
    static List<Step> parse(String text) {
        List<Step> steps = new ArrayList<>();
        try {
            JsonElement root = JsonParser.parseString(text);
            JsonArray ticks = root.isJsonArray() ? root.getAsJsonArray()
                    : root.getAsJsonObject().getAsJsonArray("ground_truth");
            for (JsonElement element : ticks) {
                JsonObject entry = element.getAsJsonObject();
                Set<Integer> pitches = new LinkedHashSet<>();
                JsonArray notes = entry.has("notes") && entry.get("notes").isJsonArray()
                        ? entry.getAsJsonArray("notes") : new JsonArray();
                for (JsonElement n : notes) {
                    JsonObject note = n.getAsJsonObject();
                    boolean struck = !note.has("type") || note.get("type").isJsonNull()
                            || "pitch".equals(note.get("type").getAsString());
                    if (struck && note.has("halftone") && !note.get("halftone").isJsonNull()) {
                        pitches.add(note.get("halftone").getAsInt());
                    }
                }
                if (!pitches.isEmpty()) {
                    steps.add(new Step(entry.get("tick").getAsInt(), pitches));
                }
            }
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
        return steps;
    }

    static JsonArray toArray(Collection<Integer> values) {
        JsonArray array = new JsonArray();
        for (Integer value : values) {
            array.add(value);
        }
        return array;
    }

    static JsonArray toArray(int[] values) {
        JsonArray array = new JsonArray();
        for (int value : values) {
            array.add(value);
        }
        return array;
    }
}
