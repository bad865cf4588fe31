/*
 * Stand-in for the Nokia UI API's Sound, the phone's speaker, which no package registry serves.
 * It keeps only what the game calls and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    /** loop 0 repeats without end, any other count plays that many times. */
    public void play(int loop) {
    }

    public void stop() {
    }
}
