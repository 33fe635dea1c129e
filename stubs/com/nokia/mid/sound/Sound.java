/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is not
 * emulated: a sound plays silently.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void resume() {
    }
}
