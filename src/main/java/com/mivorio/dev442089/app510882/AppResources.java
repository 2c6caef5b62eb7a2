package com.mivorio.dev442089.app510882;

import android.content.Context;

/** The app's own icon and title, as the manifest gives them. */
final class AppResources {
    private AppResources() {
    }

    static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** The title that goes with the given app icon: the application's label. */
    static String getAppTitle(Context context, int appIcon) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
