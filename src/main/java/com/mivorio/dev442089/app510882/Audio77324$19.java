package com.mivorio.dev442089.app510882;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audio77324$19
implements Runnable {
    final /* synthetic */ Audio77324 this$0;

    Audio77324$19(Audio77324 audio77324) {
        this.this$0 = audio77324;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
