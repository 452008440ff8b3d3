package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

import android.widget.Toast;

final class Audio230644$19 implements Runnable {
	final Audio230644 activity;

	Audio230644$19(Audio230644 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 before telling the user that track info could not be fetched.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
