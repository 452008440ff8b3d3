/*
 * Reads the stored player type from the private preferences file. It falls back to STREAM when
 * nothing is stored or the name matches no PlayerType constant.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.content.Context;

/**
 * The app's playback preferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES = "PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        String name = context.getSharedPreferences(PREFERENCES, 0).getString(PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
