/*
 * Ends a failed track info request: dialog 3 is removed before the message appears, while the
 * track fields, metadataTask and gettingTrackInfoItem stay as they were.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio230653_TrackInfoFailureRunnable implements Runnable {
    final Audio230653 activity;

    Audio230653_TrackInfoFailureRunnable(final Audio230653 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
