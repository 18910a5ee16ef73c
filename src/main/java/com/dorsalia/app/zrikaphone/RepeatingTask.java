/*
 * Wraps a runnable so that each run schedules the next one on the handler for as long as running
 * stays set.
 */
package com.dorsalia.app.zrikaphone;

import android.os.Handler;

/**
 * Runs a runnable every intervalMillis on the handler of the thread that created it, while
 * running is true. The caller posts task and sets running; clearing running ends the repeats.
 */
public class RepeatingTask {
    boolean running;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so this object must be built
     * on a looper thread.
     */
    Handler handler = new Handler();
    long intervalMillis = 500;
    final Runnable task;

    RepeatingTask(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    // Posting this wrapper again, rather than the inner runnable, repeats the
                    // running check on every round; clearing running lets the current round finish
                    // and posts no more.
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
