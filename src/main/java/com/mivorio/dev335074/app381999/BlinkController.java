/*
 * Repeats a caller's Runnable on the main looper: start posts the first tick after INTERVAL_MS,
 * each tick posts the next after it runs, and stop removes the one still pending.
 */
package com.mivorio.dev335074.app381999;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start() and stop().
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(final Runnable onTick) {
        tick = new Runnable() {
            @Override
            public void run() {
                onTick.run();
                // Rescheduling after the callback keeps 500 ms between the end of one tick and the
                // next.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // The guard prevents a second start from posting a second chain of ticks.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
