/*
 * Sends loaded track details for one audio item back to its activity, which parses them through
 * fetchTrackInfo; on failure, it stores the error text on the activity only for codes -3 and -1.
 */
package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

final class MetadataResultListener implements DetailsListener {
    final AudioItem item;
    final Audio230643 activity;

    MetadataResultListener(Audio230643 audio, AudioItem audioItem) {
    	item = audioItem;
	    activity = audio;
    }

	// ---------------------------------------------------------------------------------------------
	// Other callbacks
	// ---------------------------------------------------------------------------------------------
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Parse the results.
		activity.fetchTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int code) {
		// Remember the value only for these two error codes.
		if (code == -3 || code == -1) {
			// A later error with either code overwrites the text stored before it.
			activity._lastBadHtml = error;
		}
	}
}
