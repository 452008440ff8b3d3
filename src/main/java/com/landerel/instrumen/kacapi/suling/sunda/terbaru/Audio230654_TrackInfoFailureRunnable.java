/*
 * Closes dialog 3 on the owning Audio230654 and shows a long toast saying track info could not be
 * fetched; the owner must be a Context, since it is passed to makeText.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.widget.Toast;

final class Audio230654_TrackInfoFailureRunnable implements Runnable {

    Audio230654_TrackInfoFailureRunnable(Audio230654 audio230654) {
        outer = audio230654;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Audio230654 outer;
}
