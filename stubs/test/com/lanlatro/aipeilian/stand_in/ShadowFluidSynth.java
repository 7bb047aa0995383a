/*
 * Stand-in for the synthesizer library behind FluidSynth (libmidisynth, not to be had here), as a
 * Robolectric shadow of its native calls: it makes no sound but keeps what it is told, the sound
 * fonts loaded, every note on and off in order ("on CH NOTE VEL", "off CH NOTE", "allOff CH"), so a
 * run can show them. latest() is the synthesizer made last.
 */
package com.lanlatro.aipeilian.stand_in;

import com.lanlatro.aipeilian.midi_support.fluidsynth.FluidSynth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@Implements(FluidSynth.class)
public class ShadowFluidSynth {

    private static final AtomicLong handles = new AtomicLong();
    private static volatile ShadowFluidSynth latest;

    private final List<String> soundFonts = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile boolean destroyed;

    public static ShadowFluidSynth latest() {
        return latest;
    }

    public List<String> getSoundFonts() {
        return new ArrayList<>(soundFonts);
    }

    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Implementation
    protected long newFluidSynth() {
        latest = this;
        return handles.incrementAndGet();
    }

    /**
     * A readable, non-empty file is taken and gets the next font id (from 1); anything else -1.
     */
    @Implementation
    protected int nativeLoadSoundFont(long handle, String filePath) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile() || file.length() == 0) {
            return -1;
        }
        soundFonts.add(filePath);
        return soundFonts.size();
    }

    @Implementation
    protected void nativeNoteOn(long handle, int channel, int note, int velocity) {
        events.add("on " + channel + " " + note + " " + velocity);
    }

    @Implementation
    protected void nativeNoteOff(long handle, int channel, int note) {
        events.add("off " + channel + " " + note);
    }

    @Implementation
    protected void nativeAllNoteOff(long handle, int channel) {
        events.add("allOff " + channel);
    }

    @Implementation
    protected void nativeDestroy(long handle) {
        destroyed = true;
    }
}
