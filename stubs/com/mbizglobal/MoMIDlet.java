/*
 * Stand-in for the publisher library's MIDlet base class, which can't be had. It keeps only the
 * members the game calls: the game mode answers unpaid (the full game is mode 1), the platform
 * answers 6, and the vibration setting is a plain flag.
 */
package com.mbizglobal;

import javax.microedition.midlet.MIDlet;

public abstract class MoMIDlet extends MIDlet {
    private int gameMode = 0;
    private boolean vibration = true;

    public int getGameMode() {
        return gameMode;
    }

    public static int getPlatform() {
        return 6;
    }

    public int getVibrationTime() {
        return 200;
    }

    public boolean isVibration() {
        return vibration;
    }

    public void setVibration(boolean on) {
        vibration = on;
    }

    /** Called by the library's screens when they hand control back to the game. */
    public abstract void resumeToMIDlet();
}
