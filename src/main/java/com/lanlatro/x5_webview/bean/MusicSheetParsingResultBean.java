/*
 * Models one parsed tick of a music sheet: a tick value with the notes at it, plus the string
 * constants meant for a note's type. NotesBean is a plain holder whose type field should hold one
 * of TYPE_PITCH, TYPE_REST or TYPE_TIE, but nothing here enforces that. The notes list stays null
 * until set and is stored by reference.
 */
package com.lanlatro.x5_webview.bean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public class MusicSheetParsingResultBean {

    private int tick;

    /**
     * Null until setNotes is called; an empty list and a null list are different states for
     * callers.
     */
    private List<NotesBean> notes;

    public List<NotesBean> getNotes() {
        return notes;
    }

    public int getTick() {
        return tick;
    }

    public void setNotes(List<NotesBean> notes) {
        this.notes = notes;
    }

    public void setTick(int tick) {
        this.tick = tick;
    }

    public static class NotesBean {

        /**
         * measureId and _measureId are separate string fields with separate accessors; setting one
         * never changes the other.
         */
        private String measureId;
        private int hand;
        private String _measureId;
        /**
         * TYPE_PITCH 音高,
         * TYPE_REST 休止,
         * TYPE_TIE  延长 ,
         *
         */
        private String type;
        private int on;
        private int noteId;
        private int alter;
        private boolean grace;   //是否为装饰音
        /**
         * Integer rather than int, so an absent halftone stays null instead of 0; unboxing
         * getHalftone into an int throws NullPointerException when it is null.
         */
        private Integer halftone;
        private int duration;
        private int volumne;

        public int getAlter() {
            return alter;
        }

        public int getDuration() {
            return duration;
        }

        public Integer getHalftone() {
            return halftone;
        }

        public int getHand() {
            return hand;
        }

        public String getMeasureId() {
            return measureId;
        }

        public int getNoteId() {
            return noteId;
        }

        public int getOn() {
            return on;
        }

        public String getType() {
            return type;
        }

        public int getVolumne() {
            return volumne;
        }

        public String get_measureId() {
            return _measureId;
        }

        public boolean isGrace() {
            return grace;
        }

        public void setAlter(int alter) {
            this.alter = alter;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setGrace(boolean grace) {
            this.grace = grace;
        }

        public void setHalftone(Integer halftone) {
            this.halftone = halftone;
        }

        public void setHand(int hand) {
            this.hand = hand;
        }

        public void setMeasureId(String measureId) {
            this.measureId = measureId;
        }

        public void setNoteId(int noteId) {
            this.noteId = noteId;
        }

        public void setOn(int on) {
            this.on = on;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setVolumne(int volumne) {
            this.volumne = volumne;
        }

        public void set_measureId(String _measureId) {
            this._measureId = _measureId;
        }
    }

    /**
     * SOURCE retention means the annotation is dropped at compile time and cannot be read by
     * reflection at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NoteType {
        int[] value() default {};
    }

    /**
     * These constants are compared against NotesBean.type, a String field, so the comparison must
     * use equals rather than ==.
     */
    public transient static final String TYPE_PITCH = "pitch";

    public transient static final String TYPE_REST = "rest";

    public transient static final String TYPE_TIE = "tie";

}
