package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Fallback when no details are available: shows dialog 2 with only title and location filled.
 */
final class Audio230654$18 implements Runnable {

    final Audio230654 outer;

    Audio230654$18(Audio230654 audio230654, AudioItem audioitem) {
        outer = audio230654;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio230654.access$4900(outer);
        Audio230654.access$5100(outer);
        outer.trackTitle = item.title;
        // Cleared so values from a previously shown track do not remain.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackLocation = item.location;
        Audio230654.access$4700(outer);
        outer.trackInfoRequested = true;
        outer.showDialog(2);
    }

    final AudioItem item;
}
