/*
 * Run as a Runnable, it dismisses dialog 3 on the Audio77324 activity and shows a long toast
 * saying track info was unavailable.
 */
package com.mivorio.dev442089.app510882;

import android.widget.Toast;

final class Audio77321ErrorRunnable implements Runnable {
    private final Audio77324 audio;

    Audio77321ErrorRunnable(Audio77324 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
