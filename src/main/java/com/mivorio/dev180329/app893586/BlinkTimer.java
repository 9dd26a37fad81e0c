/*
 * Repeats a Runnable on the main thread between start() and stop(), with the first tick at once.
 */
package com.mivorio.dev180329.app893586;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick repeatedly on the UI thread, e.g. to blink the elapsed time while paused.
 */
public class BlinkTimer {

    /** Time between two ticks. */
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Runs the tick and then reposts itself, so ticks are spaced by 500 ms plus the tick's own run
     * time.
     */
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a running timer is restarted. */
    public void start() {
        // Removing the pending post first keeps two loops from running at once.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
