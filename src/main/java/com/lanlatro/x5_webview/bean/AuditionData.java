/*
 * Holds the data for one audition as three independent lists: note events grouped by tick, records
 * pairing a measure id with a tempo value, and records pairing a measure id with beat values.
 * Every nested type is a plain holder with getters and setters and no logic, so nothing checks
 * that measure ids line up across the lists or that ticks are ordered. Setters store the list
 * reference they receive, and getters hand back that same reference, so a caller that edits a
 * returned list edits the bean. Lists stay null until set, and int fields default to 0.
 */
package com.lanlatro.x5_webview.bean;

import java.util.ArrayList;

public class AuditionData {

    /**
     * Null until setMidiDataList is called, so callers must check before iterating; the same holds
     * for the other two lists.
     */
    private ArrayList<MidiData> midiDataList;
    private ArrayList<TempoData> tempoDataList;
    private ArrayList<TimeData> timeDataList;

    public ArrayList<MidiData> getMidiDataList() {
        return midiDataList;
    }

    public ArrayList<TempoData> getTempoDataList() {
        return tempoDataList;
    }

    public ArrayList<TimeData> getTimeDataList() {
        return timeDataList;
    }

    public void setMidiDataList(ArrayList<MidiData> midiDataList) {
        this.midiDataList = midiDataList;
    }

    public void setTempoDataList(ArrayList<TempoData> tempoDataList) {
        this.tempoDataList = tempoDataList;
    }

    public void setTimeDataList(ArrayList<TimeData> timeDataList) {
        this.timeDataList = timeDataList;
    }

    /**
     * One tick position with the items that share it; midiItems stays null if never set, while
     * tick defaults to 0.
     */
    public static class MidiData {
        private ArrayList<MidiItem> midiItems;
        private int tick;

        public ArrayList<MidiItem> getMidiItems() {
            return midiItems;
        }

        public int getTick() {
            return tick;
        }

        public void setMidiItems(ArrayList<MidiItem> midiItems) {
            this.midiItems = midiItems;
        }

        public void setTick(int tick) {
            this.tick = tick;
        }

        /**
         * One note within a tick group; its three int fields default to 0 when never set, so a 0
         * pitch or duration looks the same as an unset one.
         */
        public static class MidiItem {
            private int duration;

            public int getDuration() {
                return duration;
            }

            public int getMeasureId() {
                return measureId;
            }

            public int getPitch() {
                return pitch;
            }

            private int measureId;
            private int pitch;

            public void setDuration(int duration) {
                this.duration = duration;
            }

            public void setMeasureId(int measureId) {
                this.measureId = measureId;
            }

            public void setPitch(int pitch) {
                this.pitch = pitch;
            }
        }

    }

    /**
     * Pairs a measure id with a tempo value; both are stored as given and default to 0.
     */
    public static class TempoData {

        private int measureId;
        private int tempo;

        public int getMeasureId() {
            return measureId;
        }

        public int getTempo() {
            return tempo;
        }

        public void setMeasureId(int measureId) {
            this.measureId = measureId;
        }

        public void setTempo(int tempo) {
            this.tempo = tempo;
        }
    }

    /**
     * Pairs a measure id with beats and beatType values; they are stored with no range check, so a
     * beatType of 0 passes through unchanged.
     */
    public static class TimeData {
        private int beatType;
        private int beats;
        private int measureId;

        public int getBeatType() {
            return beatType;
        }

        public int getBeats() {
            return beats;
        }

        public int getMeasureId() {
            return measureId;
        }

        public void setBeatType(int beatType) {
            this.beatType = beatType;
        }

        public void setBeats(int beats) {
            this.beats = beats;
        }

        public void setMeasureId(int measureId) {
            this.measureId = measureId;
        }
    }
}
