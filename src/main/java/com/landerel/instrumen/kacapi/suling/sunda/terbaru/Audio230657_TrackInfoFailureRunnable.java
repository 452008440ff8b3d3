package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.widget.Toast;

final class Audio230657_TrackInfoFailureRunnable implements Runnable {
    final Audio230657 owner;

    Audio230657_TrackInfoFailureRunnable(Audio230657 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. The toast is shown only after removeDialog(3) has run.
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                1
        ).show();
    }
}
