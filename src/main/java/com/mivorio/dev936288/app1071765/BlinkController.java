/*
 * Schedules the tick through a Handler on the main looper. start() posts loop once, and loop runs
 * the tick and then posts itself again, so ticks stay one period apart until stop() clears the
 * running flag and drops the pending post.
 */
package com.mivorio.dev936288.app1071765;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped, e.g. to blink the elapsed time
 * while the player is paused.
 */
final class BlinkController {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** The first tick comes one period later; a second start() while running changes nothing. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    void stop() {
        running = false;
        // Loop only reschedules itself when it runs, so removing its pending post ends the chain.
        handler.removeCallbacks(loop);
    }
}
