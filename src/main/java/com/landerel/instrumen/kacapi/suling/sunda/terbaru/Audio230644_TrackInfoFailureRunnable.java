package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.widget.Toast;

final class Audio230644_TrackInfoFailureRunnable implements Runnable {
	final Audio230644 activity;

	Audio230644_TrackInfoFailureRunnable(Audio230644 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		// Dismisses the progress dialog before telling the user that track info could not be fetched.
		activity.removeDialog(Audio230644.TRACK_INFO_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
