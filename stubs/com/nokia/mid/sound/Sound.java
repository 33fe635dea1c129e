/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is not
 * emulated: a sound keeps its data and plays silently.
 */
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void resume() {
    }
}
