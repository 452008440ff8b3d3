/*
 * Ends a failed track info request: dialog 3 is closed, then a long toast reports it, leaving
 * metadataTask and trackInfoItem set.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.widget.Toast;

final class Audio230655_TrackInfoFailureRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio230655 audio;

    Audio230655_TrackInfoFailureRunnable(Audio230655 outer)
    {
        super();
        audio = outer;
    }
}
