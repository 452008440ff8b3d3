package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230655_TrackInfoUpdateRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Only title and description are shown. Every other field is blanked so nothing from an earlier
        // track remains.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio230655 audio;
    final AudioItem item;

    Audio230655_TrackInfoUpdateRunnable(Audio230655 outer, AudioItem audioItem)
    {
        super();
        audio = outer;
        item = audioItem;
    }
}
