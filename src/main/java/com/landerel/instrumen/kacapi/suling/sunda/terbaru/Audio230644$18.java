package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230644$18 implements Runnable {
	final Audio230644 activity;
	final AudioItem item;

	Audio230644$18(Audio230644 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio230644.access$4900(activity);
		Audio230644.access$5100(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio230644.access$4700(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
