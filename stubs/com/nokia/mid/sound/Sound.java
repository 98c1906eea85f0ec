/*
 * Stand-in for the Nokia UI API, written for this project from the game's calls.
 * It is not the maker's code.
 */
package com.nokia.mid.sound;

/**
 * The phone's tone player. This stand-in plays nothing: it only keeps its state, so after
 * play it reports SOUND_PLAYING until stop is called.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (type != FORMAT_TONE) {
            throw new IllegalArgumentException("only FORMAT_TONE is supported: " + type);
        }
    }

    public int getState() {
        return state;
    }

    /** loops: 0 repeats until stopped, n plays n times. */
    public void play(int loops) {
        if (loops < 0) {
            throw new IllegalArgumentException();
        }
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }
}
