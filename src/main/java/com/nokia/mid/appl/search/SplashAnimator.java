/*
 * Animates the splash screen from a separate thread, advancing its frame every 300 ms until the
 * start finishes or another screen takes the display.
 */
package com.nokia.mid.appl.search;

import javax.microedition.lcdui.Displayable;

import unnamed.SplashScreen;

/**
 * Runs beside StartupTask: moves the splash screen's dots on while the splash is shown.
 */
final class SplashAnimator extends Thread {

    SplashAnimator(SearchMIDlet midlet) {
    }

    public void run() {
        Displayable current = SearchMIDlet.getDisplay().getCurrent();
        // A null current displayable keeps the loop polling without drawing. Any other non-splash
        // screen ends the loop even before the start is done.
        while (!SearchMIDlet.isStarted() && (current == null || current instanceof SplashScreen)) {
            if (current != null) {
                ((SplashScreen) current).nextFrame();
            }
            try {
                sleep(300);
            } catch (InterruptedException e) {
            }
            current = SearchMIDlet.getDisplay().getCurrent();
        }
    }
}
