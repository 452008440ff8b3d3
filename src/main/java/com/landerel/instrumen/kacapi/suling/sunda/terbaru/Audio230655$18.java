package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230655$18
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        // Only title and path are shown. Every other field is blanked so nothing from an earlier
        // track remains.
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        audio.buildTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio230655 audio;
    final AudioItem item;

    Audio230655$18(Audio230655 outer, AudioItem audioItem)
    {
        super();
        audio = outer;
        item = audioItem;
    }
}
