package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/**
 * Texts for the track that plays.
 */
public final class NowPlayingText {
    private NowPlayingText() {
    }

    /**
     * The text for a track that has no title: its number in the list.
     */
    public static String getText(Context context, int index) {
        return context.getString(R.string.track_number, index + 1);
    }

    /**
     * The dashboard's menu holds no now-playing item, so every item is left to the activity.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }
}
