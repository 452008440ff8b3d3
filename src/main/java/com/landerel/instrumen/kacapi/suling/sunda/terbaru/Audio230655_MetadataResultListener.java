package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230655_MetadataResultListener
    implements DetailsListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Other codes are dropped, and lastBadHtml
        // keeps its earlier value.
        if(i == -3 || i == -1)
            audio.lastBadHtml = s;
    }

    final Audio230655 audio;
    final AudioItem item;

    Audio230655_MetadataResultListener(Audio230655 outer, AudioItem audioItem)
    {
        super();
        audio = outer;
        item = audioItem;
    }
}
