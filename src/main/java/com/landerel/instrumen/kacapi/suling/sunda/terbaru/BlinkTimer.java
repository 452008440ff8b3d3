/*
 * A Handler on the main looper drives a self-reposting Runnable; start() removes any pending post
 * first, so repeated starts keep a single chain of ticks.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task returns spaces the ticks from the end of each run.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
