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
    public final void onError(String html, int statusCode)
    {
        // Only codes -3 and -1 record the message. Other codes are dropped, and lastBadHtml
        // keeps its earlier value.
        if(statusCode == -3 || statusCode == -1)
            audio.lastBadHtml = html;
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
