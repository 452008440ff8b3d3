package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. The track info fields and showingTrackInfo are left
 * unchanged.
 */
final class TrackInfoFailureRunnable
    implements Runnable {
	final Audio230643 this$0;

    TrackInfoFailureRunnable(Audio230643 audio) {
    	this$0 = audio;
    }

    // ---------------------------------------------------------------------------------------------
    // Runnable callbacks
    // ---------------------------------------------------------------------------------------------
    @Override
    public final void run() {
        // Remove the progress.
        this$0.removeDialog(3);

        // Tell the user that we were unable to get the information.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
