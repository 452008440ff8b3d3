package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230655$17
    implements DetailsListener
{

    @Override
    public final void onDetails(TrackDetails details)
    {
        // Dialog 3 is removed and the pending request cleared before the fields are filled and
        // dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blank instead of
        // values from an earlier track.
        if(details != null)
        {
            audio.infoArtist = details.artist;
            audio.infoAlbum = details.album;
            audio.infoGenre = details.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        audio.buildTrackInfoText();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio230655 audio;
    final AudioItem item;

    Audio230655$17(Audio230655 outer, AudioItem audioItem)
    {
        super();
        audio = outer;
        item = audioItem;
    }
}
