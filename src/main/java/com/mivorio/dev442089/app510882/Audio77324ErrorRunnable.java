package com.mivorio.dev442089.app510882;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast.
 */
final class Audio77324ErrorRunnable
implements Runnable {
    final Audio77324 audio;

    Audio77324ErrorRunnable(Audio77324 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
