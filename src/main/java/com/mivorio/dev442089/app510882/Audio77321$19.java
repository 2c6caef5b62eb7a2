package com.mivorio.dev442089.app510882;

import android.widget.Toast;

final class Audio77321$19 implements Runnable {
    private final Audio77324 audio;

    Audio77321$19(Audio77324 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
