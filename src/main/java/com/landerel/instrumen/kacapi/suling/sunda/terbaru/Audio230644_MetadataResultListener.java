package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230644_MetadataResultListener implements DetailsListener {
	final Audio230644 activity;
	final AudioItem item;

	Audio230644_MetadataResultListener(Audio230644 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only status codes -3 and -1 keep the returned html. Any other code leaves lastBadHtml
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
