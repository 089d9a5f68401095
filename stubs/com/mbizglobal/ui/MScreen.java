/*
 * Stand-in for the publisher library's screen (first screen, billing, publisher pages), which
 * can't be had. It shows a blank first screen and hands over to the game once the MIDlet runs;
 * billing buys nothing and every screen returns to the game at once.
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

    /** The blank first screen is painted only once the MIDlet runs; its first paint hands over. */
    public void showFirstScreen() {
        Display.getDisplay(midlet).setCurrent(new Canvas() {
            private boolean handedOver;

            protected void paint(Graphics g) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                if (!handedOver) {
                    handedOver = true;
                    resume();
                }
            }
        });
    }

    /** Billing: nothing is bought; the game goes on unpaid. */
    public void start() {
        resume();
    }

    public void show(int screen) {
        resume();
    }

    public void eventAction(int event, String value) {
    }

    public void commandAction(Command command) {
    }

    private void resume() {
        new Thread() {
            public void run() {
                midlet.resumeToMIDlet();
            }
        }.start();
    }
}
