/*
 * Receives the result of a track-details lookup for one AudioItem and shows it in the activity's
 * track-info dialog, after closing dialog 3 and clearing the pending lookup.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230655_TrackDetailsListener
    implements DetailsListener
{

    @Override
    public final void onTrackInfo(TrackInfo details)
    {
        audio.removeDialog(3);
        // Clearing metadataTask and trackInfoItem marks the lookup as finished before the dialog
        // opens.
        audio.metadataTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank instead of
        // values from an earlier track.
        if(details != null)
        {
            audio.trackInfoArtist = details.artist;
            audio.trackInfoAlbum = details.album;
            audio.trackInfoYear = details.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast text and scroll position are reset, so dialog 2 opens at the top with no
        // leftover station text.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio230655 audio;
    final AudioItem item;

    Audio230655_TrackDetailsListener(Audio230655 outer, AudioItem audioItem)
    {
        super();
        audio = outer;
        item = audioItem;
    }
}
