/*
 * Receives the details fetched for one AudioItem and turns them into the activity's track-info
 * dialog state, clearing the pending metadata request before showing it.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class Audio230644_TrackDetailsListener implements DetailsListener {
	final Audio230644 activity;
	final AudioItem item;

	Audio230644_TrackDetailsListener(Audio230644 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		// The progress dialog is removed before the track info dialog is shown at the end.
		activity.removeDialog(Audio230644.TRACK_INFO_PROGRESS);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year but the item's
		// own title and description.
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Resets the saved scroll position so each new dialog opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio230644.TRACK_INFO);
	}
}
