package com.mivorio.dev442089.app510882;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved player settings.
 */
public class PodcastPreferences {
    private static final String PREFS_NAME = "com.mivorio.dev442089.app510882.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /** The saved player type, stored as its name; STREAM when none or an unknown one is saved. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
