package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230644$16 implements TrackInfoFetcher.Listener {
	final Audio230644 activity;
	final AudioItem item;

	Audio230644$16(Audio230644 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Audio230644.access$3100(activity, item, trackInfo);
	}

	@Override
	public final void onResult(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned html. Any other code leaves trackInfoHtml
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			activity.trackInfoHtml = html;
		}
	}
}
