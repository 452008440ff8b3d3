/*
 * Ends a failed track info request: the progress dialog is removed and a long toast reports it.
 * Unlike the update runnable, trackInfoTask and gettingTrackInfoItem stay set.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.widget.Toast;

final class Audio230657_TrackInfoFailureRunnable implements Runnable {
    final Audio230657 owner;

    Audio230657_TrackInfoFailureRunnable(Audio230657 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio230657.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
