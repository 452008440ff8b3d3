package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230644$17 implements DetailsListener {
	final Audio230644 activity;
	final AudioItem item;

	Audio230644$17(Audio230644 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo imdbResult) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (imdbResult != null) {
			activity.trackInfoArtist = imdbResult.artist;
			activity.trackInfoAlbum = imdbResult.album;
			activity.trackInfoYear = imdbResult.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// Set before showDialog(2) so the flag is already true when the dialog opens.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
