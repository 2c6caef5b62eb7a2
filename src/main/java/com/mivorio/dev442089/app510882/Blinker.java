package com.mivorio.dev442089.app510882;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread on a steady beat between start() and stop(). */
final class Blinker {
    private static final long BEAT_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable beat;

    Blinker(final Runnable runnable) {
        beat = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, BEAT_MILLIS);
            }
        };
    }

    void start() {
        handler.removeCallbacks(beat);
        handler.postDelayed(beat, BEAT_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(beat);
    }
}
