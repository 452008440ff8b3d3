package com.landerel.instrumen.kacapi.suling.sunda.terbaru;

/**
 * Same final state as the details listener receiving null: title and path come from the item,
 * other fields are empty, then dialog 2 is shown.
 */
final class Audio230653$18 implements Runnable {
    final Audio230653 activity;
    final AudioItem currentItem;

    Audio230653$18(final Audio230653 activity, final AudioItem currentItem) {
        this.activity = activity;
        this.currentItem = currentItem;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackDetails();
        this.activity.cancelTrackInfoRequest();
        this.activity.infoTitle = this.currentItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoDuration = "";
        this.activity.infoPath = this.currentItem.path;
        this.activity.clearCoverArt();
        this.activity.trackInfoDialogShown = true;
        this.activity.showDialog(2);
    }
}
