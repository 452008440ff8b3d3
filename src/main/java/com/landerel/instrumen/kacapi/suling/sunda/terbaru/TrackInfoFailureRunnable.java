package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast. The track info fields and
 * showingTrackInfo are left unchanged.
 */
final class TrackInfoFailureRunnable
    implements Runnable {
	final Audio230643 activity;

    TrackInfoFailureRunnable(Audio230643 audio) {
    	activity = audio;
    }

    // ---------------------------------------------------------------------------------------------
    // Runnable callbacks
    // ---------------------------------------------------------------------------------------------
    @Override
    public final void run() {
        // Remove the progress.
        activity.removeDialog(Audio230643.DIALOG_GETTING_TRACK_INFO);

        // Tell the user that we were unable to get the information.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
