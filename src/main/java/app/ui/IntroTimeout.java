/*
 * Sleeps about 1.5 s on its own thread, then stops the given intro screen; an interrupted sleep
 * stops it early.
 */
package app.ui;

class IntroTimeout implements Runnable {
    private final IntroScreen screen;

    IntroTimeout(IntroScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        try {
            Thread.sleep(1500L);
        } catch (Exception e) {
        }
        this.screen.stop();
    }
}
