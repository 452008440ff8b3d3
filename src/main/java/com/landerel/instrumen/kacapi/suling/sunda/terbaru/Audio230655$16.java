package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230655$16
    implements TrackInfoFetcher.TrackListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.onTrackInfoReceived(item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Other codes are dropped, and trackInfoError
        // keeps its earlier value.
        if(i == -3 || i == -1)
            audio.trackInfoError = s;
    }

    final Audio230655 audio;
    final AudioItem item;

    Audio230655$16(Audio230655 outer, AudioItem audioItem)
    {
        super();
        audio = outer;
        item = audioItem;
    }
}
