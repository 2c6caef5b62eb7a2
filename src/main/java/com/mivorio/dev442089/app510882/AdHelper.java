package com.mivorio.dev442089.app510882;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this program: it shows no ad and leaves the
 * ad layout hidden.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void resume() {
    }
}
