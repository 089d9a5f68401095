/*
 * Stand-in for the publisher library's screen (first screen, billing, publisher pages), which
 * can't be had. It shows a blank first screen for a second, then hands over to the game; billing
 * buys nothing and every screen returns to the game at once.
 */
package com.mbizglobal.ui;

import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class MScreen {
    private final MoMIDlet midlet;

    public MScreen(MoMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * The hand-over waits until the platform has started the MIDlet: the game's startApp only
     * runs once it has been called for the first time.
     */
    public void showFirstScreen() {
        Display.getDisplay(midlet).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        });
        resume(1000);
    }

    /** Billing: nothing is bought; the game goes on unpaid. */
    public void start() {
        resume(0);
    }

    public void show(int screen) {
        resume(0);
    }

    public void eventAction(int event, String value) {
    }

    public void commandAction(Command command) {
    }

    /** Returns to the game on a thread of its own, after the given time on this screen. */
    private void resume(final long after) {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(after);
                } catch (InterruptedException e) {
                    // hand over at once
                }
                midlet.resumeToMIDlet();
            }
        }.start();
    }
}
